/*
 * Builds button backgrounds that change their look when pressed. On API 21 and above, a
 * StateListDrawable of rounded GradientDrawables is wrapped in a RippleDrawable; the ripple color
 * is a darkened copy of the color, and a RoundRectShape with the same radii is the mask. Below API
 * 21 only the state list is returned. The public factories share darken, createStateList and the
 * shape builders, and the WithCorners variants follow the same path with a separate radius for
 * each corner.
 */
package com.tormerio.keyboardutils.display;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

import com.tormerio.app.framework.AppContext;

import java.util.Arrays;

/**
 * Various utilities to create background drawables, colored ripple background drawables,
 * etc.
 */

public class BackgroundDrawables {

    public static Drawable createRippleFromColorRes(final int colorId) {
        // The radius from DisplayUtils.dpToPx(2) is used for every state and for the mask alike.
        final float defaultCornerRadius = com.tormerio.keyboardutils.display.DisplayUtils.dpToPx(2);
        final int color = AppContext.getContext().getResources().getColor(colorId);
        // The pressed color is the darkened resource color, so on API 21+ the pressed state and
        // the ripple use the same shade.
        return createRipple(color, darken(color), defaultCornerRadius);
    }

    public static Drawable createDefaultRipple() {
        final float defaultCornerRadius = com.tormerio.keyboardutils.display.DisplayUtils.dpToPx(2);
        // Translucent white serves as both the pressed-state color and the ripple mask color,
        // while the normal state stays transparent.
        final int pressedColor = Color.parseColor("#30ffffff");
        if (Build.VERSION.SDK_INT >= 21) {
            // darken(Color.TRANSPARENT) gives Color.rgb(0, 0, 0), so the ripple color here is
            // opaque black.
            return new RippleDrawable(ColorStateList.valueOf(darken(Color.TRANSPARENT)), createStateList(Color.TRANSPARENT, pressedColor, -1, defaultCornerRadius), createRoundRectShape(pressedColor, defaultCornerRadius));
        } else {
            return createStateList(Color.TRANSPARENT, pressedColor, -1, defaultCornerRadius);
        }
    }

    /**
     * pressedColor is the pressed color used by the state list. Passing -1 omits the pressed
     * states, and because -1 is also opaque white, white cannot be used as a pressed color.
     */
    public static Drawable createRipple(final int color, final int pressedColor, final float cornerRadius) {
        if (Build.VERSION.SDK_INT >= 21) {
            // The third argument is the mask: the ripple is drawn only where the mask is opaque,
            // which here is the rounded rectangle.
            return new RippleDrawable(ColorStateList.valueOf(darken(color)), createStateList(color, pressedColor, -1, cornerRadius), createRoundRectShape(color, cornerRadius));
        } else {
            return createStateList(color, pressedColor, -1, cornerRadius);
        }
    }

    /**
     * On API 21+ the state list gets no pressed entries, so press feedback comes only from the
     * ripple; below 21 the darkened color serves as the pressed state instead.
     */
    public static Drawable createRippleWithRadius(final int color, final float radius) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new RippleDrawable(ColorStateList.valueOf(darken(color)), createStateList(color, -1, -1, radius), createRoundRectShape(color, radius));
        } else {
            return createStateList(color, darken(color), -1, radius);
        }
    }

    /**
     * Multiplies each RGB channel by 0.8 and truncates, e.g. red 100, green 50 and blue 201 become
     * 80, 40 and 160; Color.rgb sets alpha to 255, so any transparency in the input is dropped.
     */
    private static int darken(final int color) {
        return Color.rgb((int)(0.8 * (color >> 16 & 0xFF)), (int)(0.8 * (color >> 8 & 0xFF)), (int)(0.8 * (color & 0xFF)));
    }

    private static Drawable createRoundRectShape(final int color, final float cornerRadius) {
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // filling all of them gives even rounding; the null inset and inner radii make the shape
        // solid.
        final float[] array = new float[8];
        Arrays.fill(array, cornerRadius);
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(array, null, null));
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    /**
     * StateListDrawable uses the first entry whose states match. The empty state set matches
     * everything, so it must be added last or it hides the others. A value of -1 for pressedColor or
     * disabledColor means "no entry".
     */
    private static StateListDrawable createStateList(final int normalColor, final int pressedColor, final int disabledColor, final float cornerRadius) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        if (disabledColor != -1) {
            // The minus sign means "state absent", so this entry matches views that are not
            // enabled; because it is added first, a disabled view never shows the pressed color.
            stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, createGradientDrawable(disabledColor, cornerRadius));
        }
        if (pressedColor != -1) {
            // Pressed, focused and activated all get the same color, so a focused or activated
            // view looks pressed.
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, createGradientDrawable(pressedColor, cornerRadius));
            stateListDrawable.addState(new int[] { android.R.attr.state_focused }, createGradientDrawable(pressedColor, cornerRadius));
            stateListDrawable.addState(new int[] { android.R.attr.state_activated }, createGradientDrawable(pressedColor, cornerRadius));
        }
        stateListDrawable.addState(new int[0], createGradientDrawable(normalColor, cornerRadius));
        return stateListDrawable;
    }

    private static GradientDrawable createGradientDrawable(final int color, final float cornerRadius) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static Drawable createRippleWithCorners(final int color, final float topLeftCornerRadius, final float topRightCornerRadius, final float bottomLeftCornerRadius, final float bottomRightCornerRadius) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new RippleDrawable(ColorStateList.valueOf(darken(color)), createStateListWithCorners(color, -1, -1, topLeftCornerRadius, topRightCornerRadius, bottomLeftCornerRadius, bottomRightCornerRadius), createRoundRectShapeWithCorners(color, topLeftCornerRadius, topRightCornerRadius, bottomLeftCornerRadius, bottomRightCornerRadius));
        } else {
            return createStateListWithCorners(color, darken(color), -1, topLeftCornerRadius, topRightCornerRadius, bottomLeftCornerRadius, bottomRightCornerRadius);
        }
    }

    /**
     * Follows the same entry order and -1 rules as createStateList, but each corner has its own
     * radius.
     */
    private static StateListDrawable createStateListWithCorners(final int normalColor, final int pressedColor, final int disabledColor, final float topLeft, final float topRight, final float bottomLeft, final float bottomRight) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        if (disabledColor != -1) {
            stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, createGradientWithCorners(disabledColor, topLeft, topRight, bottomLeft, bottomRight));
        }
        if (pressedColor != -1) {
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, createGradientWithCorners(pressedColor, topLeft, topRight, bottomLeft, bottomRight));
            stateListDrawable.addState(new int[] { android.R.attr.state_focused }, createGradientWithCorners(pressedColor, topLeft, topRight, bottomLeft, bottomRight));
            stateListDrawable.addState(new int[] { android.R.attr.state_activated }, createGradientWithCorners(pressedColor, topLeft, topRight, bottomLeft, bottomRight));
        }
        stateListDrawable.addState(new int[0], createGradientWithCorners(normalColor, topLeft, topRight, bottomLeft, bottomRight));
        return stateListDrawable;
    }

    private static GradientDrawable createGradientWithCorners(final int color, final float topLeft, final float topRight, final float bottomLeft, final float bottomRight) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        // GradientDrawable expects radii in the order top-left, top-right, bottom-right,
        // bottom-left, with x and y for each. That is why bottomRight comes before bottomLeft.
        gradientDrawable.setCornerRadii(new float[] { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft });
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    private static Drawable createRoundRectShapeWithCorners(final int color, final float topLeft, final float topRight, final float bottomLeft, final float bottomRight) {
        // The corners are in the same order as in createGradientWithCorners, with an x and a y
        // value for each.
        final float[] array = { topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft };
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(array, null, null));
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }
}
