package com.lantavel.colorcam.engine.edit.adjust;

/**
 * The editor's adjust sliders, each driving one GPU filter (see AdjustFilterFactory).
 */
public enum AdjustType {
    BRIGHTNESS,
    CONTRAST,
    VIGNETTE,
    WHITE_BALANCE,
    SATURATION,
    SHARPEN,
    FADE
}
