/*
 * Holds one sticker's bitmap, name, path and alpha, plus a matrix that places bitmap pixels in the
 * container's unzoomed frame. The container edits that matrix directly. Centre, scale, rotation,
 * bounds and hit testing are all derived from it: scale and rotation come from its first column,
 * and the centre and hit tests map points through the matrix or its inverse.
 */
package com.lantavel.colorcam.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * One sticker placed on a StickerContainerView: its bitmap, where it sits (a matrix from bitmap
 * pixels to the container's unzoomed frame) and its alpha.
 */
public class StickerItem {
    public String name;
    public String path;
    final Bitmap bitmap;
    final Matrix matrix = new Matrix();
    private int alpha;

    StickerItem(Bitmap bitmap, String name, String path, int alpha) {
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    void setAlpha(int alpha) {
        // Clamped to 0..255; the constructor stores its alpha without clamping.
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    float[] mapPoint(float x, float y) {
        float[] p = {x, y};
        matrix.mapPoints(p);
        return p;
    }

    float[] center() {
        return mapPoint(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
    }

    float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Length of the matrix's first column; for a uniform scale s, rotated by any angle, this
        // gives s.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    float getRotation() {
        float[] v = new float[9];
        matrix.getValues(v);
        // E.g. a matrix scaled by 2 and rotated 90 degrees has MSCALE_X 0 and MSKEW_Y 2, giving
        // atan2(2, 0) = 90 degrees.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    /** The sticker's bounds before rotation, centred where it sits. */
    RectF getUnrotatedRect() {
        float[] c = center();
        // The x-scale is used for both sides, so the rect matches the sticker only while it is
        // scaled equally on both axes.
        float halfW = bitmap.getWidth() * getScale() / 2f;
        float halfH = bitmap.getHeight() * getScale() / 2f;
        return new RectF(c[0] - halfW, c[1] - halfH, c[0] + halfW, c[1] + halfH);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix that cannot be inverted (e.g. one scaled to zero) contains no point.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        // The point is tested against the bitmap's own bounds, so a rotated sticker is hit by its
        // real shape, not by its bounding box.
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }
}
