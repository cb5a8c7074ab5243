/*
 * A button that starts invisible, grows in horizontally from 10% width in startReveal, and can
 * sweep a slanted band of light across itself in startFlash. The flash animator writes
 * flashProgress and invalidates. onDraw draws the band only while flashProgress is non-negative,
 * and the end listener sets it back to -1. The light paint uses SRC_ATOP on a software layer, so
 * the band shows only over pixels the button has already drawn. runningAnimator holds the running
 * flash so drawFlash can cancel it if drawing throws.
 */
package com.tormerio.feature.resultpage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.FontUtils;

/**
 * A Button which reveals itself by scaling up, and flashes a slanted light across itself
 */
public class RevealFlashButton extends AppCompatButton {
    private final long revealDuration;
    private final int flashWidth;
    private final long flashDuration;
    float flashProgress = -1; // Flash progress from 0f to 1f, -1f when no flash is running
    Path flashPath = new Path();
    Animator runningAnimator;
    Paint basePaint;
    Paint flashPaint;
    private int slantOffset;
    private int travelWidth;

    public RevealFlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources r = context.getResources();
        flashWidth = r.getDimensionPixelSize(R.dimen.result_page_action_button_light_width);
        revealDuration = r.getInteger(R.integer.config_resultPageActionButtonRevealDuration);
        flashDuration = r.getInteger(R.integer.config_resultPageActionButtonFlashDuration);

        // Stays hidden until startReveal.
        setVisibility(INVISIBLE);
        setTypeface(FontUtils.getTypeface(new FontUtils.FontSpec(AppContext.getContext()
                .getString(R.string.proxima_nova_semibold))));
        // A software layer gives the button its own buffer, so SRC_ATOP composites against the
        // button's pixels rather than whatever is behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        basePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        flashPaint.setStyle(Paint.Style.FILL);
        flashPaint.setColor(ContextCompat.getColor(getContext(), R.color.result_page_button_flash_light));
        flashPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    public void startReveal() {
        // Scale is set before the view becomes visible, so no full-width frame appears before the
        // animator's first update.
        setScaleX(0.1f);
        setVisibility(VISIBLE);
        ValueAnimator revealAnimator = ValueAnimator.ofFloat(0.1f, 1f);
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleX((float) animation.getAnimatedValue());
                invalidate();
            }
        });
        revealAnimator.setDuration(revealDuration);
        revealAnimator.setInterpolator(AnimationUtils.loadInterpolator(AppContext.getContext(), R.anim.decelerate_quint));
        revealAnimator.start();
    }

    public void startFlash() {
        // Uses the measured size, so the view must be laid out first; both values are recomputed
        // on each call. tan 30° is about 0.577, so a height of 120 gives an offset of 69.
        slantOffset = (int) (getHeight() * Math.tan(Math.toRadians(30)));
        // With width 600, flashWidth 40 and slant 69, travelWidth is 709. At progress 0 the band
        // lies wholly left of x = 0. At progress 1 its leftmost corner is at 709 - 40 - 69 = 600,
        // just past the right edge.
        travelWidth = getWidth() + flashWidth + slantOffset;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new com.tormerio.feature.common.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to -1 so onDraw stops drawing the band; the final invalidate removes the
                // last frame.
                flashProgress = -1f;
                runningAnimator = null;
                invalidate();
            }
        });
        animator.setDuration(flashDuration);
        animator.setInterpolator(PathInterpolatorCompat.create(0.45f, 0.87f, 0.76f, 0.88f));
        animator.start();
        // Kept only so drawFlash can cancel the running flash; the end listener clears it.
        runningAnimator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            if (flashProgress >= 0f) {
                drawFlash(canvas);
            }

        }


    }

    private void drawFlash(Canvas canvas) {
        // The band is a parallelogram with its top edge ending at travelledX. The bottom edge is
        // shifted left by slantOffset, which gives the 30° slant.
        float travelledX = flashProgress * travelWidth;
        float h = getHeight();
        flashPath.reset();
        flashPath.moveTo(travelledX, 0);
        flashPath.lineTo(travelledX - flashWidth, 0);
        flashPath.lineTo(travelledX - flashWidth - slantOffset, h);
        flashPath.lineTo(travelledX - slantOffset, h);
        flashPath.close();
        try {
            canvas.drawPath(flashPath, flashPaint);
        } catch (Exception e) {
            // If the path draw throws, the flash animator is cancelled instead of letting the
            // exception propagate.
            if (runningAnimator != null) {
                runningAnimator.cancel();
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }
}
