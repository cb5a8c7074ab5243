package com.lantavel.colorcam.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * Button backgrounds built in code: rounded shapes with a touch ripple; the ripple stays inside
 * the rounded shape.
 */
public final class ButtonBackgrounds {

    private static final int RIPPLE_COLOR = 0x33000000;

    private static GradientDrawable roundedRect(float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(Color.WHITE);
        return shape;
    }

    /**
     * A see-through rounded button outlined in the given colour.
     */
    public static Drawable createTransparentButton(int color, int cornerRadius) {
        return createStrokedRipple(color, color, cornerRadius);
    }

    /**
     * A filled rounded rectangle of the given colour.
     */
    public static Drawable createRipple(int color, float cornerRadius) {
        GradientDrawable content = roundedRect(cornerRadius);
        content.setColor(color);
        return new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), content, roundedRect(cornerRadius));
    }

    /**
     * A rounded outline in the given colour, or in the disabled colour while the view is
     * disabled.
     */
    public static Drawable createStrokedRipple(int color, int disabledColor, float cornerRadius) {
        GradientDrawable content = roundedRect(cornerRadius);
        content.setColor(Color.TRANSPARENT);
        content.setStroke(Math.max(1, Math.round(cornerRadius / 4)), new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabledColor, color}));
        return new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), content, roundedRect(cornerRadius));
    }

    /**
     * A filled rounded rectangle with an outline; while pressed, the fill and the outline take
     * their pressed colours (zodiac pages).
     */
    public static Drawable createRippleButtonWithStroke(int normalColor, int pressedColor, int strokeColor,
                                                        int pressedStrokeColor, int strokeWidth, int cornerRadius) {
        int[][] states = {new int[]{android.R.attr.state_pressed}, new int[]{}};
        GradientDrawable shape = roundedRect(cornerRadius);
        shape.setColor(new ColorStateList(states, new int[]{pressedColor, normalColor}));
        shape.setStroke(strokeWidth, new ColorStateList(states, new int[]{pressedStrokeColor, strokeColor}));
        return shape;
    }

    /**
     * A plain filled rounded rectangle of the given colour, without a ripple (zodiac pages).
     */
    public static Drawable createGradientDrawable(int color, int cornerRadius) {
        GradientDrawable shape = roundedRect(cornerRadius);
        shape.setColor(color);
        return shape;
    }
}
