package com.lantavel.colorcam.engine.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

import com.tormerio.app.framework.AppContext;

/**
 * Tints icons by view state: the disabled colour while the view is disabled, the selected colour
 * while it is pressed, focused, activated, selected or checked, and the normal colour otherwise.
 */
public final class DrawableUtils {

    private static final int[][] STATES = new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_checked},
            new int[]{},
    };

    public static Drawable applyStateTint(Drawable drawable, int normalColor, int selectedColor, int disabledColor) {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tinted, new ColorStateList(STATES, new int[]{disabledColor,
                selectedColor, selectedColor, selectedColor, selectedColor, selectedColor, normalColor}));
        return tinted;
    }

    public static Drawable loadStateDrawable(int resId, int normalColor, int selectedColor, int disabledColor) {
        return applyStateTint(AppCompatResources.getDrawable(AppContext.getContext(), resId), normalColor, selectedColor, disabledColor);
    }

    /**
     * A disabled view keeps the normal colour.
     */
    public static Drawable loadDefaultStateDrawable(int resId, int normalColor, int selectedColor) {
        return loadStateDrawable(resId, normalColor, selectedColor, normalColor);
    }
}
