/*
 * Animates an indicator view so it grows out of, and later shrinks back into, the center of an
 * anchor view, pairing a scale-and-fade with a circular reveal on API 21 and later. setupAnimators
 * builds the two reusable scale animators once; attachTo and setOrigin record the anchor and
 * origin that each show reads. startShow and startHide build a fresh AnimatorSet every time,
 * because the pivot depends on where the anchor currently sits. The running flag pairs each show
 * with at most one hide, while idle reports, through isIdle, whether a set is playing.
 */
package com.welrovan.chargingscreen.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.tormerio.feature.common.AnimUtils;
import com.tormerio.feature.common.SimpleAnimatorListener;
import com.tormerio.keyboardutils.display.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CircularRevealAnimator extends ViewAnimatorBase {

    private Interpolator interpolator;

    private ValueAnimator showScaleAnimator;

    private ValueAnimator hideScaleAnimator;

    private Animator showAnimator;
    private Animator hideAnimator;

    /**
     * Set false when either animator set starts and true when it ends.
     */
    private boolean idle = true;

    /**
     * Window coordinates from setOrigin; subtracting them from the anchor's window-space center
     * gives the show pivot.
     */
    private int originX;
    private int originY;

    /**
     * Shared by the reveal center and the view's scale pivot, in the animated view's local
     * coordinates.
     */
    private int pivotX;
    private int pivotY;

    /**
     * Held until the hide set ends, then run and cleared so it fires only once.
     */
    private Runnable endAction;

    /**
     * True from startShow until startHide, so a second startShow is ignored and a startHide with
     * no show before it does nothing.
     */
    private boolean running;

    public CircularRevealAnimator(final Context context, final ViewGroup container) {
        super(context, container);
        initInterpolator();
    }

    /**
     * Initialize the interpolator
     */
    private void initInterpolator() {
        // Used for both the show scale and the show reveal, keeping their easing in step.
        interpolator = PathInterpolatorCompat.create(0.38f, 0.11f, 0.23f, 1.01f);
    }

    @Override
    public void setupAnimators(final View animatedView) {
        super.setupAnimators(animatedView);

        // Indicator shows up with a quick scaling of from 0.2 to 1
        showScaleAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(280);
        showScaleAnimator.setInterpolator(interpolator);
        showScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Maps the fraction onto 0.2 to 1: fraction 0 gives scale 0.2 and alpha 0, 0.5
                // gives 0.6 and 0.5, 1 gives full size and opacity.
                final float scale = 0.2f + 0.8f * valueAnimator.getAnimatedFraction();
                final float alpha = valueAnimator.getAnimatedFraction();
                CircularRevealAnimator.this.animatedView.setScaleX(scale);
                CircularRevealAnimator.this.animatedView.setScaleY(scale);
                CircularRevealAnimator.this.animatedView.setAlpha(alpha);
            }
        });

        // The indicator shrinks from 1 to 0.2 while fading out
        hideScaleAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(180);
        hideScaleAnimator.setInterpolator(AnimUtils.ACCELERATE_QUAD_INTERPOLATOR);
        hideScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Mirror of the show mapping: fraction 0.5 gives scale 0.6 and alpha 0.5, and the
                // end leaves the view at 0.2 and invisible.
                final float scale = 1 - 0.8f * valueAnimator.getAnimatedFraction();
                final float alpha = 1 - valueAnimator.getAnimatedFraction();
                CircularRevealAnimator.this.animatedView.setScaleX(scale);
                CircularRevealAnimator.this.animatedView.setScaleY(scale);
                CircularRevealAnimator.this.animatedView.setAlpha(alpha);
            }
        });
    }

    /**
     * Attach this animator to a view.
     *
     * @param anchor the view to be anchored
     */
    @Override
    public void attachTo(final View anchor, final int x, final int y) {
        // Required before a show, since createShowAnimator reads it and the hide listener sets it
        // to null when the hide ends.
        this.anchorView = anchor;
        super.attachTo(anchor, x, y);
    }

    @Override
    protected void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        super.setOrigin(x, y);
    }

    @Override
    protected void startShow() {
        if (!running) {
            running = true;
            super.startShow();
            // Built fresh per show so the pivot follows the anchor's current position; only the
            // scale animator instance is reused.
            showAnimator = createShowAnimator();
            showAnimator.start();
        }
    }

    /**
     * Play the hide animation, or hide at once if the container is detached.
     *
     * @param endAction the action to execute after the hide animation finishes
     */
    public void startHide(final Runnable endAction) {
        if (running) {
            running = false;
            // A container with no parent skips the animation: the base hide runs and the end
            // action runs at once, on this call.
            if (container.getParent() == null) {
                super.hide();
                if (endAction != null) {
                    endAction.run();
                }
            } else {
                // Picked up by the hide set's end listener.
                this.endAction = endAction;
                hideAnimator = createHideAnimator();
                hideAnimator.start();
            }

        }
    }

    @Override
    public void hide() {
        startHide(null);
    }

    private Animator createShowAnimator() {
        final List<Animator> animators = new ArrayList<>();

        // Offset of the anchor view's center from the origin.
        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        int anchorCenterX = anchorLocation[0] + (anchorView.getWidth() / 2);
        int anchorCenterY = anchorLocation[1] + (anchorView.getHeight() / 2);

        // Example: anchor center (300, 500) with origin (100, 400) gives pivot (200, 100).
        pivotX = anchorCenterX - originX;
        pivotY = anchorCenterY - originY;

        if (DisplayUtils.isApi21Plus) {
            // Calculate radius x and y
            float radiusX = Math.max(Math.abs(pivotX), Math.abs(pivotX - animatedView.getWidth()));
            float radiusY = Math.max(Math.abs(pivotY), Math.abs(pivotY - animatedView.getHeight()));

            // Calculate the radius of outer circle
            final float finalRadius = (float) Math.sqrt(radiusX * radiusX + radiusY * radiusY);

            //Reveal the indicator from the pivot
            final Animator revealAnimator = ViewAnimationUtils.createCircularReveal(animatedView, pivotX, pivotY, 0, finalRadius);
            revealAnimator.setDuration(280);
            revealAnimator.setInterpolator(interpolator);

            animators.add(revealAnimator);
        }

        // Scaling around the same point as the reveal makes both grow out of the anchor's center.
        animatedView.setPivotX(pivotX);
        animatedView.setPivotY(pivotY);

        animators.add(showScaleAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                idle = true;
            }

            @Override
            public void onAnimationStart(final Animator animation) {
                idle = false;
            }
        });
        animatorSet.playTogether(animators);

        return animatorSet;
    }

    private Animator createHideAnimator() {
        final List<Animator> animators = new ArrayList<>();

        // Offset of the anchor view's center relative to the animated view.
        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        int[] animatedLocation = new int[2];
        animatedView.getLocationInWindow(animatedLocation);
        int anchorCenterX = anchorLocation[0] + (anchorView.getWidth() / 2);
        int anchorCenterY = anchorLocation[1] + (anchorView.getHeight() / 2);

        // Unlike the show, the pivot here uses the animated view's actual window position rather
        // than the stored origin.
        pivotX = anchorCenterX - animatedLocation[0];
        pivotY = anchorCenterY - animatedLocation[1];

        if (DisplayUtils.isApi21Plus) {
            // Calculate radius x and y
            float radiusX = Math.max(Math.abs(pivotX), Math.abs(pivotX - animatedView.getWidth()));
            float radiusY = Math.max(Math.abs(pivotY), Math.abs(pivotY - animatedView.getHeight()));

            // Calculate the radius of outer circle
            final float finalRadius = (float) Math.sqrt(radiusX * radiusX + radiusY * radiusY);

            //Conceal the indicator toward the pivot
            final Animator revealAnimator = ViewAnimationUtils.createCircularReveal(animatedView, pivotX, pivotY, finalRadius, 0);
            revealAnimator.setDuration(180);
            revealAnimator.setInterpolator(AnimUtils.ACCELERATE_QUAD_INTERPOLATOR);

            animators.add(revealAnimator);
        }

        animatedView.setPivotX(pivotX);
        animatedView.setPivotY(pivotY);

        animators.add(hideScaleAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new SimpleAnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                idle = false;
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                idle = true;
                // The hide scale leaves the view at 0.2 scale and zero alpha, so these are
                // restored before the base hide.
                animatedView.setScaleX(1f);
                animatedView.setScaleY(1f);
                animatedView.setAlpha(1f);
                // Cleared so a later show needs a new attachTo.
                anchorView = null;
                CircularRevealAnimator.super.hide();
                if (endAction != null) {
                    endAction.run();
                    // Cleared after running so a later hide without an action does not repeat it.
                    endAction = null;
                }
            }
        });
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    @Override
    protected boolean isIdle() {
        // False only while a show or hide set is playing.
        return idle;
    }
}
