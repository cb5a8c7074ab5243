package com.lantavel.colorcam.listener;

/**
 * Receives the feature code of each clicked hot feature.
 */
public interface PositionListener {
    void onFeatureClicked(int featureCode);
}
