/*
 * The view's selected state drives the ring: setSelected forces a redraw, and onDraw strokes a
 * white circle over the image while the view is selected.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that draws a ring around itself while selected.
 */
public class CustomSelectStatusImageView extends ImageView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomSelectStatusImageView(Context context) {
        this(context, null);
    }

    public CustomSelectStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // Half the stroke is taken off the radius so the ring stays inside the view; a 100x80
            // view with a 4px stroke gets radius 38.
            float inset = ringPaint.getStrokeWidth() / 2;
            float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        }
    }
}
