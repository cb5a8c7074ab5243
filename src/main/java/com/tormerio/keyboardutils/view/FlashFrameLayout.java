package com.tormerio.keyboardutils.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tormerio.keyboardutils.R;

/**
 * A FrameLayout that, on startFlash(), sweeps a slanted light band once across its content, left
 * to right, to draw the eye to a freshly shown ad.
 */
public class FlashFrameLayout extends FrameLayout {

    private static final long FLASH_DURATION = 800;

    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path flashPath = new Path();
    /** From 0 to 1 while the band crosses; -1 when no flash runs. */
    private float flashProgress = -1f;

    public FlashFrameLayout(Context context) {
        this(context, null);
    }

    public FlashFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        flashPaint.setStyle(Paint.Style.FILL);
        flashPaint.setColor(ContextCompat.getColor(context, R.color.flash_frame_light));
        setWillNotDraw(false);
    }

    public void startFlash() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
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
                flashProgress = -1f;
                invalidate();
            }
        });
        animator.setDuration(FLASH_DURATION);
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (flashProgress < 0f) {
            return;
        }
        // A band a sixth of the width wide, leaning 30 degrees, travelling from fully left of the
        // view to fully right of it.
        float bandWidth = getWidth() / 6f;
        float slant = (float) (getHeight() * Math.tan(Math.toRadians(30)));
        float x = flashProgress * (getWidth() + bandWidth + slant);
        flashPath.reset();
        flashPath.moveTo(x, 0);
        flashPath.lineTo(x - bandWidth, 0);
        flashPath.lineTo(x - bandWidth - slant, getHeight());
        flashPath.lineTo(x - slant, getHeight());
        flashPath.close();
        canvas.drawPath(flashPath, flashPaint);
    }
}
