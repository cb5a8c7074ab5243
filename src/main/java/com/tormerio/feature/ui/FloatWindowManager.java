package com.tormerio.feature.ui;

/**
 * Floating windows; BaseFrameLayout views tell their kind through getType().
 */
public class FloatWindowManager {

    public enum Type {
    }
}
