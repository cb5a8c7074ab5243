/*
 * Clips the children's drawing to a rounded-rectangle path that is rebuilt whenever the size
 * changes. The view's own background is drawn outside dispatchDraw and stays unclipped. The 8dp
 * radius is turned into pixels once; for example, density 3 gives 24px.
 */
package com.bravoria.weather.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The weather card's frame: its children are drawn clipped to a rectangle with rounded corners
 * (8dp).
 */
public class RoundFrameLayout extends FrameLayout {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        // The old path is cleared first, otherwise the new rectangle would be added to the
        // previous size's.
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restore keep the clip to the children, so whatever is drawn after them is not
        // clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
