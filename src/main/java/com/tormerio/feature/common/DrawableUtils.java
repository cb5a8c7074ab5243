/*
 * Loads vector drawables through VectorDrawableCompat and shows them in image views. A resource id
 * of 0 gives null, and in that case setVectorImage leaves the view's visibility and image
 * unchanged.
 */
package com.tormerio.feature.common;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

public final class DrawableUtils {

    public static VectorDrawableCompat getVectorDrawable(Context context, int drawableRes) {
        VectorDrawableCompat drawable = null;
        if (drawableRes != 0) {
            drawable = VectorDrawableCompat.create(context.getResources(), drawableRes, null);
        }
        return drawable;
    }

    public static void setVectorImage(Context context, AppCompatImageView iv, int drawableRes) {
        VectorDrawableCompat drawable = getVectorDrawable(context, drawableRes);
        if (drawable != null) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(drawable);
        }
    }
}
