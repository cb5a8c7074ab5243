/*
 * Animates an 8 by 8 grid of white squares whose opacities drift toward new random targets on a
 * fixed beat. startTwinkling posts a runnable that every 400 ms picks new target alphas and
 * restarts a 370 ms animator, which interpolates each cell from its previous target to the new one
 * and redraws. stopTwinkling removes that runnable from the view's queue. The three alpha arrays
 * are shared by the target picker, the animator listener and onDraw.
 */
package com.tormerio.feature.cpucooler.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.keyboardutils.R;

/**
 * 矩阵式图标的闪烁view，包含 8 * 8 个正方形分布。
 */
public class CpuScanTwinkleView extends View {

    private Paint paint;
    private float squareMargin;

    private float viewWidth;
    private float viewHeight;

    /**
     * Per-cell alpha at the start of the current fade, its target, and the value drawn this frame.
     */
    private int[][] fromAlphas;
    private int[][] toAlphas;
    private int[][] currentAlphas;

    private Runnable twinkleRunnable;
    private ValueAnimator twinkleAnimator;

    public CpuScanTwinkleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        squareMargin = context.getResources().getDimensionPixelSize(R.dimen.cpu_square_margin);

        currentAlphas = new int[8][8];
        fromAlphas = new int[8][8];
        toAlphas = new int[8][8];

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public void startTwinkling() {
        // The runnable is built once and reused, so stopTwinkling can remove it by identity.
        if (null == twinkleRunnable) {
            twinkleRunnable = new Runnable() {
                @Override
                public void run() {
                    animateToNextAlphas();
                    // Reschedules itself; the 400 ms period leaves 30 ms after each 370 ms fade
                    // before the next one starts.
                    postDelayed(this, 400);
                }
            };
        }
        post(twinkleRunnable);
    }

    public void stopTwinkling() {
        // Only stops new fades from being scheduled; a fade already running plays to its end.
        removeCallbacks(twinkleRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Eight squares share each side with seven gaps; e.g. width 400 and margin 8 give 43-pixel
        // squares, and the last column ends at 7 × 51 + 43 = 400.
        float squareWidth = (viewWidth - squareMargin * 7) / 8;
        float squareHeight = (viewHeight - squareMargin * 7) / 8;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {

                int alpha = currentAlphas[row][col];
                paint.setAlpha(alpha);
                float x = col * (squareMargin + squareWidth);
                float y = row * (squareMargin + squareHeight);
                canvas.drawRect(x, y, x + squareWidth, y + squareHeight, paint);
            }
        }
    }

    private void animateToNextAlphas() {
        if (null == twinkleAnimator) {
            twinkleAnimator = ValueAnimator.ofFloat(0f, 1f);
            twinkleAnimator.addUpdateListener(animator -> {
                float fraction = animator.getAnimatedFraction();
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        currentAlphas[row][col] = (int)(fromAlphas[row][col] + fraction * (toAlphas[row][col] - fromAlphas[row][col]));
                    }
                }
                invalidate();
            });

            // On the first call targets are picked twice, so the first fade starts from random
            // alphas rather than from zero.
            pickNewTargets();
        }
        pickNewTargets();
        // The fade restarts from fraction 0 with the new start and target pair.
        twinkleAnimator.cancel();
        twinkleAnimator.setDuration(370).start();
    }

    private void pickNewTargets() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // The old target becomes the new start, so a cell continues from where the
                // previous fade ended.
                fromAlphas[row][col] = toAlphas[row][col];
                // Targets range from 0 to 234, so a square is never fully opaque.
                toAlphas[row][col] = (int)(235d * Math.random());
            }
        }
    }
}
