package com.lantavel.colorcam.listener;

/**
 * Receives the new position each time it changes.
 */
public interface PositionListener {
    void onPositionChanged2(int position);
}
