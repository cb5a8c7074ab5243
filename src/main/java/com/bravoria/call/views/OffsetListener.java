/*
 * Callback contract reporting a changing float offset to a listener.
 */
package com.bravoria.call.views;

public interface OffsetListener {
    void onOffsetChanged(float offset);
}
