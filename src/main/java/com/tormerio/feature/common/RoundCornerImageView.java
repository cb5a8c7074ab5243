/*
 * Clips the image's drawing to a rounded rectangle that covers the whole view. The corner radius
 * is 8 dp, converted to pixels once from the display density.
 */
package com.tormerio.feature.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view clipped to a rounded rectangle (8 dp corners).
 */
public class RoundCornerImageView extends ImageView {

    private final Path clipPath = new Path();
    private final float radius;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 8 dp in pixels. On a display density of 2.0 the radius is 16 px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw so it follows the view's current size; reset drops the
        // rectangle from the previous draw.
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // The save and restore pair brackets the clip, so later drawing on the same canvas is not
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
