/*
 * Text button that paints a translucent white bar from its left edge, under its text, as wide as
 * the progress fraction of its width. A negative progress hides the bar; it is the start value and
 * what resetProgress and reset restore.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text button that fills from the left with the download progress (0..1; values above 1 are read
 * as percent).
 */
public class ProgressButton extends AppCompatTextView {

    private float progress = -1f;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0x55FFFFFF);
    }

    public void setProgress(float progress) {
        // Values above 1 are divided by 100, so 45 becomes 0.45; exactly 1 stays 1, and 150
        // becomes 1.5 and is clamped to the full width when drawn.
        this.progress = progress > 1f ? progress / 100f : progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /** No progress shown. */
    public void resetProgress() {
        progress = -1f;
        invalidate();
    }

    public void reset() {
        resetProgress();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is drawn before super.onDraw so the text lands on top of it.
        if (progress >= 0f) {
            canvas.drawRect(0, 0, getWidth() * Math.min(1f, progress), getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
