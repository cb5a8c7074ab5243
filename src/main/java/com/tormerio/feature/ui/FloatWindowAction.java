package com.tormerio.feature.ui;

/**
 * An action sent to a floating-window view through ActionListener.
 */
public class FloatWindowAction {
}
