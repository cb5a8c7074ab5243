/*
 * Contract for receiving a floating-window action through a single callback.
 */
package com.tormerio.feature.ui;

public interface ActionListener {
    public void onAction(FloatWindowAction action);
}
