/*
 * Image view that paints a filled dot near its top-right corner while showNewMark is true. The
 * dot's color, radius, offsets and initial state come from the NewMarkImageView styleable
 * attributes. setShowNewMark toggles the dot and redraws.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lantavel.colorcam.R;

public class NewMarkImageView extends AppCompatImageView {
    private Paint markPaint;

    private float markRadius = 2.5f;
    private boolean showNewMark = false;

    private float offsetX;
    private float offsetY;

    public NewMarkImageView(Context context) {
        this(context, null);
    }

    public NewMarkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewMarkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by raw index, so positions 0 to 4 must match the order of entries in
        // the NewMarkImageView styleable array.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NewMarkImageView);
        int markColor = Color.RED;
        float density = context.getResources().getDisplayMetrics().density;
        try {
            offsetX = ta.getDimension(2, 4 * density);
            offsetY = ta.getDimension(4, 4 * density);
            showNewMark = ta.getBoolean(3, false);
            markRadius = ta.getDimension(1, 2.5f * density);
            markColor = ta.getColor(0, Color.RED);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if a read throws.
            ta.recycle();
        }
        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setColor(markColor);
        markPaint.setStyle(Paint.Style.FILL);
    }

    public boolean isShowNewMark() {
        return showNewMark;
    }

    public void setShowNewMark(boolean showNewMark) {
        this.showNewMark = showNewMark;
        // Redraws at once so the dot appears or disappears without waiting for another change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the dot sits on top of it.
        super.onDraw(canvas);
        int measuredWidth = getWidth();
        if (showNewMark) {
            // The values are in pixels; the defaults 4 and 2.5 are scaled by density in the
            // constructor, so they act as dp. With
            // width 100, density 2, offsets 4 and radius 2.5, the dot has radius 5 and is centered
            // at (87, 13).
            canvas.drawCircle(measuredWidth - offsetX - markRadius, offsetY
                    + markRadius, markRadius, markPaint);
        }
    }
}
