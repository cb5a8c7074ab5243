/*
 * Draws a camera shutter control on top of its image: an outer ring, an optional filled circle, a
 * rounded square and a pulsing white disc, all centred in the view. setShutterButtonMode picks
 * which of these show and starts the value animators that drive fillRadius, outerScale and the
 * flash alpha. Each animator's update listener writes that shared field and calls invalidate, so
 * onDraw repaints. The ring colour comes from setCircleColor, and setTemporaryCircleColor can
 * replace it until resetCircleColor restores it.
 */
package com.lantavel.colorcam.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;

public class ShutterButton extends AppCompatImageView {
    /**
     * Ring stroke width. A stroke is centred on its path, so half of this width is subtracted when
     * the outer radius is computed.
     */
    private static final float strokeWidth = DisplayUtils.dpToPx(6);

    private final int shadowColor;
    private int circleColor;

    /**
     * While true, setCircleColor stores the new colour but does not paint with it until
     * resetCircleColor is called.
     */
    private boolean circleColorOverridden = false;

    private ValueAnimator outerRadiusAnimator;
    private ValueAnimator videoStopToRecordingAnimator;
    private ValueAnimator videoRecordingToStopAnimator;
    private ValueAnimator videoRecordingFlashAnimator;

    private Paint ringPaint;
    private Paint fillPaint;
    private Paint rectPaint;
    private Paint flashPaint;
    private RectF rectF;

    /**
     * Current mode: 1 photo, 2 video stopped, 3 video recording. The view starts in photo mode
     * with no fill and no square.
     */
    private int mode = 1;
    private float maxFillRadius = DisplayUtils.dpToPx(15);
    private float fillRadius = 0;

    private final float maxRectSize = DisplayUtils.dpToPx(28);
    private final float rectCornerRadius = DisplayUtils.dpToPx(2);
    private float rectSize = 0;

    /**
     * Multiplier on the largest ring radius that fits the view: 0.77 when idle, rising to 0.98
     * while recording.
     */
    private float outerScale = 0.77f;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        shadowColor = context.getResources().getColor(R.color.text_shadow_color);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        // The view draws in a software layer so that the shadow layer set on the ring paint is
        // rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, ringPaint);
        ringPaint.setShadowLayer(DisplayUtils.dpToPx(1), 0, 0, shadowColor);

        int videoRecordingColor = context.getResources().getColor(R.color.shutter_button_video_recording_color);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(videoRecordingColor);
        fillPaint.setStyle(Style.FILL);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setDither(true);
        rectPaint.setColor(videoRecordingColor);

        flashPaint = new Paint();
        flashPaint.setAntiAlias(true);
        flashPaint.setDither(true);
        flashPaint.setStyle(Style.FILL);
        flashPaint.setColor(Color.WHITE);
        // Fully transparent until the recording flash animator runs, so the disc behind the ring
        // is invisible in every other mode.
        flashPaint.setAlpha(0);

    }


    // Modes: 1 = photo, 2 = video stopped, 3 = video recording
    public void setShutterButtonMode(int mode) {
        // Acts only on a real change. The branch depends on both the requested and the previous
        // mode, and the previous mode is overwritten only after the animation has been started.
        if (this.mode != mode) {
            if (mode == 2) {
                if (this.mode == 1) {
                    // From photo, the fill circle grows from 0 to maxFillRadius over 200 ms.
                    getFillRadiusAnimator(0, 1).start();
                } else if (this.mode == 3) {
                    getVideoRecordingToStopAnimator().start();
                } else {
                    // Coming from a mode other than 1 or 3, nothing animates and the view just
                    // redraws.
                    invalidate();
                }
            } else if (mode == 3) {
                // Starts the recording transition from any previous mode, including straight from
                // photo.
                getVideoStopToRecordingAnimator().start();
            } else if (mode == 1) {
                if (this.mode == 3) {
                    // Leaving recording directly drops the square, the flash and the enlarged ring.
                    getVideoStopToRecordingAnimator().cancel();
                    getVideoRecordingFlashAnimator().cancel();
                    rectSize = 0;
                    outerScale = 0.77f;
                    invalidate();
                } else {
                    // From video stopped, the fill circle shrinks back to zero.
                    getFillRadiusAnimator(1, 0).start();
                }
            }
            this.mode = mode;
        }
    }

    /**
     * One animator serves both growing and shrinking. It is built on first use, and setFloatValues
     * resets its range on every call, so the same update listener maps a 0 to 1 fraction onto
     * fillRadius; with maxFillRadius at 15 dp, a value of 0.5 gives a 7.5 dp circle.
     */
    private ValueAnimator getFillRadiusAnimator(float min, float max) {
        if (outerRadiusAnimator == null) {
            outerRadiusAnimator = ValueAnimator.ofFloat(min, max);
            outerRadiusAnimator.setDuration(200);
            outerRadiusAnimator.setInterpolator(new DecelerateInterpolator());
            outerRadiusAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    fillRadius = value * maxFillRadius;
                    invalidate();
                }
            });
        }
        outerRadiusAnimator.setFloatValues(min, max);
        return outerRadiusAnimator;
    }

    private ValueAnimator getVideoStopToRecordingAnimator() {
        if (videoStopToRecordingAnimator == null) {
            videoStopToRecordingAnimator = ValueAnimator.ofFloat(0.77f, 0.98f);
            videoStopToRecordingAnimator.setDuration(200);
            videoStopToRecordingAnimator.setInterpolator(new DecelerateInterpolator());
            // On start, the fill circle is swapped for the full-size square at once, and only the
            // ring scale animates.
            videoStopToRecordingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    rectSize = maxRectSize;
                    fillRadius = 0;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The flash pulse starts only if the view is still recording when the ring
                    // finishes growing, and it is never started a second time while running.
                    if (mode == 3) {
                        if (!getVideoRecordingFlashAnimator().isRunning()) {
                            getVideoRecordingFlashAnimator().start();
                        }
                    }
                }
            });
            videoStopToRecordingAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outerScale = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        return videoStopToRecordingAnimator;
    }

    public ValueAnimator getVideoRecordingToStopAnimator() {
        if (videoRecordingToStopAnimator == null) {
            videoRecordingToStopAnimator = ValueAnimator.ofFloat(0.98f, 0.77f);
            videoRecordingToStopAnimator.setDuration(200);
            videoRecordingToStopAnimator.setInterpolator(new DecelerateInterpolator());
            videoRecordingToStopAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Leaving recording stops the flash first, then swaps the square for the full
                    // fill circle before the ring shrinks back.
                    getVideoRecordingFlashAnimator().cancel();
                    rectSize = 0;
                    fillRadius = maxFillRadius;
                }
            });
            videoRecordingToStopAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outerScale = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        return videoRecordingToStopAnimator;
    }

    public ValueAnimator getVideoRecordingFlashAnimator() {
        if (videoRecordingFlashAnimator == null) {
            // Alpha runs from 0 to 128 and back, each leg taking 400 ms, and repeats until
            // cancelled.
            videoRecordingFlashAnimator = ValueAnimator.ofInt(0, 128);
            videoRecordingFlashAnimator.setDuration(400);
            videoRecordingFlashAnimator.setRepeatMode(ValueAnimator.REVERSE);
            videoRecordingFlashAnimator.setRepeatCount(ValueAnimator.INFINITE);
            videoRecordingFlashAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // Cancel and end both reset the alpha to 0, so no half-faded flash is left on
                    // screen.
                    flashPaint.setAlpha(0);
                    invalidate();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    flashPaint.setAlpha(0);
                    invalidate();
                }
            });
            videoRecordingFlashAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    flashPaint.setAlpha((Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
        }
        return videoRecordingFlashAnimator;
    }

    public int getShutterButtonMode() {
        return mode;
    }


    public void setCircleColor(int color, boolean useShadowColor) {
        circleColor = color;

        if (useShadowColor) {
            ringPaint.setShadowLayer(DisplayUtils.dpToPx(1), 0, 0, shadowColor);
        } else {
            ringPaint.clearShadowLayer();
        }

        if (!circleColorOverridden) {
            applyRingColor(circleColor);
        }
    }

    /**
     * Changes only the drawn ring colour and leaves circleColor untouched, so resetCircleColor can
     * restore it.
     */
    public void setTemporaryCircleColor(int color) {
        circleColorOverridden = true;
        applyRingColor(color);
    }

    public void resetCircleColor() {
        circleColorOverridden = false;
        applyRingColor(circleColor);
    }

    private void applyRingColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }


    private RectF getRectF() {
        if (rectF == null) {
            rectF = new RectF();
        }
        // Centre of the view in whole pixels. The square spans rectSize around it, so a rectSize
        // of 0 gives an empty rect that onDraw skips.
        int center = getWidth() / 2;
        int middle = getHeight() / 2;
        rectF.set(center - rectSize / 2, middle - rectSize / 2, center + rectSize / 2, middle + rectSize / 2);
        return rectF;
    }

    private float getOuterCircleRadius() {
        // Example: a 100 px width with a 12 px stroke gives (50 - 6) × 0.77 = 33.88 px, and even
        // at scale 1 the stroke stays inside the view.
        return (getWidth() / 2 - strokeWidth / 2) * outerScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint order matters: the flash disc fills behind the ring, then the fill circle and the
        // square are drawn on top.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getOuterCircleRadius(), flashPaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getOuterCircleRadius(), ringPaint);

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, fillRadius, fillPaint);
        if (!getRectF().isEmpty()) {
            canvas.drawRoundRect(getRectF(), rectCornerRadius, rectCornerRadius, rectPaint);
        }
    }
}
