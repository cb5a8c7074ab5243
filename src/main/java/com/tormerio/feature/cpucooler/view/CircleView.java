/*
 * Draws a ring: a faint full circle as the track and a coloured arc over it whose length is driven
 * by animateSweep. animateSweep fills the arc clockwise from 12 o'clock over the given duration,
 * and animateRipple grows both shapes outward while thinning and fading them; each runs its
 * Runnable when it ends. onMeasure sets the base radius and arc bounds from the smaller side, and
 * both animations share that radius, the rectangle and the paints, so a ripple started before
 * measuring has a base radius of zero.
 */
package com.tormerio.feature.cpucooler.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.keyboardutils.R;

/**
 * 扩散扫描圆形view
 */
public class CircleView extends View {

    /**
     * On API levels below 19, each draw also invalidates the parent view.
     */
    private static final boolean isLegacyApi = Build.VERSION.SDK_INT < 19;

    private Paint backgroundPaint;
    private Paint progressPaint;
    private float strokeWidth;
    private RectF arcRect = new RectF();
    private float sweepAngle;
    private float currentRadius;
    private float baseRadius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.cpu_circle_stroke_width);
        int progressColor = ContextCompat.getColor(context, R.color.cpu_cooler_primary_blue);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.BLACK);
        // Black at alpha 26 of 255, about 10% opacity, drawn as the background track.
        backgroundPaint.setAlpha(26);
        backgroundPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
    }

    public void animateSweep(long duration, Runnable runnable) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            // Example: at fraction 0.25 the arc spans 90 degrees, from the top to 3 o'clock.
            sweepAngle = 360 * fraction;
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != runnable) {
                    runnable.run();
                }
            }
        });
        animator.setDuration(duration).start();
    }

    public void animateRipple(long duration, Runnable runnable) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            // Radius grows linearly to 1.2 times the base; e.g. base 95 at fraction 0.5 gives
            // 104.5.
            Float newFactor = 1 + 0.2f * fraction;
            currentRadius = newFactor * baseRadius;
            // The arc bounds are re-centred on the view every frame to follow the growing radius;
            // integer division truncates odd widths and heights.
            arcRect.set(
                    getWidth() / 2 - currentRadius,
                    getHeight() / 2 - currentRadius,
                    getWidth() / 2 + currentRadius,
                    getHeight() / 2 + currentRadius);
            // Stroke and alpha fall linearly to zero, e.g. alpha 127 at fraction 0.5; the paints
            // keep these final values after the animation ends.
            backgroundPaint.setStrokeWidth(strokeWidth * (1 - fraction));
            backgroundPaint.setAlpha((int)(255 * (1 - fraction)));
            progressPaint.setStrokeWidth(strokeWidth * (1 - fraction));
            progressPaint.setAlpha((int)(255 * (1 - fraction)));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != runnable) {
                    runnable.run();
                }
            }
        });
        animator.setDuration(duration).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDefaultSize takes the spec's size for AT_MOST and EXACTLY and uses the diameter only
        // for UNSPECIFIED, where it is 0 on the first pass.
        int width = getDefaultSize((int)(2 * baseRadius), widthMeasureSpec);
        int height = getDefaultSize((int)(2 * baseRadius), heightMeasureSpec);
        //确保以较小的边作为基准值。
        int size = Math.min(width, height);
        // Inset by half the stroke so the ring stays inside the view; e.g. size 200 with stroke 10
        // gives radius 95, and size / 2 is integer division.
        baseRadius = size / 2 - strokeWidth / 2;
        currentRadius = baseRadius;

        // Square of side size inset by half the stroke, matching the circle of radius baseRadius
        // when the view is square.
        arcRect.set(strokeWidth / 2, strokeWidth / 2, size - strokeWidth / 2, size - strokeWidth / 2);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, currentRadius, backgroundPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise by sweepAngle.
        canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        if (isLegacyApi) {
            ((View)getParent()).invalidate();
        }
    }
}
