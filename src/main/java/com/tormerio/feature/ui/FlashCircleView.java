/*
 * Draws a translucent white circle with a white check mark, both scaled by showProgress, plus an
 * optional expanding ring driven by flashProgress. setViewListener stores the listener and runs a
 * 400 ms animation of showProgress from 0 to 1, then calls onCircleShown. startFlash runs a 500 ms
 * animation of flashProgress and then calls onFlashEnd. Each animation frame only sets its
 * progress and invalidates; onDraw derives every shape from the current size and the two progress
 * values.
 */
package com.tormerio.feature.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "done" circle of a result page: once it has a listener it grows in with its check mark and
 * reports onCircleShown; startFlash then sends a light ring out of it and reports onFlashEnd.
 */
public class FlashCircleView extends View {

    public interface ViewListener {
        void onCircleShown();

        void onFlashEnd();
    }

    private static final long SHOW_DURATION = 400;
    private static final long FLASH_DURATION = 500;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();
    private ViewListener listener;
    /**
     * Stays 0 until the show animation starts, so the circle and the check are drawn at zero size
     * before a listener is set.
     */
    private float showProgress;
    /**
     * -1 means no flash is running; onDraw draws the ring only for values of 0 or more.
     */
    private float flashProgress = -1f;

    public FlashCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAlpha(64);
        checkPaint.setColor(Color.WHITE);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        flashPaint.setColor(Color.WHITE);
        flashPaint.setStyle(Paint.Style.STROKE);
    }

    /** Keeps the listener and starts growing the circle in. */
    public void setViewListener(ViewListener listener) {
        this.listener = listener;
        // Each call starts a new grow animation from 0, even if the circle is already shown.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SHOW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is read when the animation ends, so whichever listener is set at that
                // moment gets the callback, and a null one is skipped.
                if (FlashCircleView.this.listener != null) {
                    FlashCircleView.this.listener.onCircleShown();
                }
            }
        });
        animator.start();
    }

    public void startFlash() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(FLASH_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reset to -1 before onFlashEnd runs, so the ring is gone from the next draw.
                flashProgress = -1f;
                invalidate();
                if (listener != null) {
                    listener.onFlashEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle spans 80% of the smaller half-side. A 200 × 100 view has cx 100, cy 50 and a
        // radius of 40.
        float radius = Math.min(cx, cy) * 0.8f;
        canvas.drawCircle(cx, cy, radius * showProgress, circlePaint);
        // The stroke scales with the radius; a radius of 40 gives a width of 5.
        checkPaint.setStrokeWidth(radius / 8f);
        checkPath.reset();
        // The check's three points are offsets from the centre, scaled by radius and showProgress,
        // so the mark grows out of the centre together with the circle.
        checkPath.moveTo(cx - radius * 0.4f * showProgress, cy);
        checkPath.lineTo(cx - radius * 0.1f * showProgress, cy + radius * 0.3f * showProgress);
        checkPath.lineTo(cx + radius * 0.45f * showProgress, cy - radius * 0.3f * showProgress);
        canvas.drawPath(checkPath, checkPaint);
        if (flashProgress >= 0f) {
            flashPaint.setStrokeWidth(radius / 10f);
            // The ring fades from alpha 255 to 0 while its radius grows by a quarter. With a
            // radius of 40 it goes from 40 to 50; at flashProgress 0.5 it is 45 with alpha 127.
            flashPaint.setAlpha((int) (255 * (1f - flashProgress)));
            canvas.drawCircle(cx, cy, radius * (1f + 0.25f * flashProgress), flashPaint);
        }
    }
}
