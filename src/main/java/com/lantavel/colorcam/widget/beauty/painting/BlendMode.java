/*
 * The ways a chosen color is blended onto the photo.
 */
package com.lantavel.colorcam.widget.beauty.painting;

public enum BlendMode {
    Hair,
    Darken,
    Hue,
    Lighten,
    Luminosity,
    SoftLight,
    ColorBurn,
    Multiply,
    Color,
    Overlay,
    Normal
}
