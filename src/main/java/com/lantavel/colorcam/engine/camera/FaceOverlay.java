package com.lantavel.colorcam.engine.camera;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fields are set only in the constructor; the RectF is stored as passed, not copied.
 */
public class FaceOverlay {
    private Drawable drawable;
    private RectF rect;
    private float scale;

    public FaceOverlay(Drawable drawable, RectF rect, float scale) {
        this.drawable = drawable;
        this.rect = rect;
        this.scale = scale;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public RectF getRect() {
        return rect;
    }

    public float getScale() {
        return scale;
    }

    /** Overlays built for edited photos (StickerContainerView) carry their rotation in degrees as the third value. */
    public float getRotation() {
        return scale;
    }
}
