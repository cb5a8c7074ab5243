/*
 * Builds ready-made view animations (fades, rotations, vertical moves and scales) and starts them
 * on views, either singly or combined in an AnimationSet. The create methods only configure and
 * return an Animation. The start and play methods attach a listener and start the animation on a
 * view, and the visibility variants also show the view on start and can hide it on end. pulseScale
 * with pulseScaleBack, and spin, are self-restarting loops: each animation's end callback starts
 * the next one, and a loop stops once the view's tag is Boolean true. Every loop and visibility
 * callback extends SimpleAnimationListener, a base whose callbacks do nothing.
 */
package com.tormerio.keyboardutils.display;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
    /**
     * Shared interpolator instances, created once in the static block below; an interpolator only
     * maps elapsed fraction to progress, so one instance can serve many animations.
     */
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    public static final LinearInterpolator linearInterpolator;
    public static final AccelerateInterpolator accelerateInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        accelerateInterpolator = new AccelerateInterpolator();
    }

    /**
     * Fades from fully transparent to fully opaque and sets the offset and interpolator every
     * time; the other create methods only set the start offset when it is non-zero, which has the
     * same effect because zero is the default.
     */
    public static Animation createInterpolatedFadeIn(final long duration, final long offset, final Interpolator interpolator) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(offset);
        alphaAnimation.setInterpolator(interpolator);
        return alphaAnimation;
    }

    /**
     * Same fade-in as above, but the animation keeps its default interpolator.
     */
    public static Animation createFadeIn(final long durationMillis, final long startOffset) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(durationMillis);
        if (startOffset != 0L) {
            alphaAnimation.setStartOffset(startOffset);
        }
        return alphaAnimation;
    }

    public static Animation createFadeOut(final long durationMillis, final long startOffset) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(durationMillis);
        if (startOffset != 0L) {
            alphaAnimation.setStartOffset(startOffset);
        }
        // A new LinearInterpolator is built per call rather than using the shared
        // linearInterpolator field; either way opacity falls at a constant rate, e.g. half opacity
        // at the midpoint.
        alphaAnimation.setInterpolator(new LinearInterpolator());
        return alphaAnimation;
    }

    /**
     * Animates alpha from 1 to 1, so the view stays fully opaque for durationMillis; the animation
     * fills time without any visible change.
     */
    public static Animation createAlphaHold(final long durationMillis, final long startOffset) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation.setDuration(durationMillis);
        if (startOffset != 0L) {
            alphaAnimation.setStartOffset(startOffset);
        }
        return alphaAnimation;
    }

    public static Animation createRotation(final long duration, final long startOffset, final float degree) {
        // Pivot values of 0.5 RELATIVE_TO_SELF put the pivot at the view's center, so a 100x40
        // view turns around (50, 20).
        final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setStartOffset(startOffset);
        // A repeat count of 0 plays the rotation once; spin gets repetition by restarting from the
        // end callback instead.
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotateAnimation;
    }

    public static Animation createTranslateY(final float fromYDelta, final float toYDelta, final long duration, final long startOffset, final boolean fillAfter, final Interpolator interpolator) {
        // X stays 0 at both ends, so only vertical movement happens; fromYDelta and toYDelta are
        // pixel offsets from the view's laid-out position.
        final TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, fromYDelta, toYDelta);
        translateAnimation.setDuration(duration);
        if (startOffset != 0L) {
            translateAnimation.setStartOffset(startOffset);
        }
        // With fillAfter true the view keeps the final offset after the animation ends instead of
        // jumping back.
        translateAnimation.setFillAfter(fillAfter);
        translateAnimation.setInterpolator(interpolator);
        return translateAnimation;
    }

    public static Animation createScale(final float fromX, final float toX, final float fromY, final float toY, final long duration, final long startOffset, final boolean fillAfter) {
        // Scales around the view's center; for example, scaling X from 1.0 to 1.2 on a 100 px wide
        // view grows it by 10 px on each side.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        if (startOffset != 0L) {
            scaleAnimation.setStartOffset(startOffset);
        }
        scaleAnimation.setFillAfter(fillAfter);
        return scaleAnimation;
    }

    public static Animation createScaleY(final float fromY, final float toY, final long duration, final long startOffset) {
        // Keeps X at 1.0 and never fills after, so the view returns to full size when the
        // animation ends.
        return createScale(1.0f, 1.0f, fromY, toY, duration, startOffset, false);
    }

    public static Animation createScaleX(final float fromX, final float toX, final long duration, final long startOffset) {
        // Horizontal counterpart of createScaleY, with the same center pivot and no fill after.
        return createScale(fromX, toX, 1.0f, 1.0f, duration, startOffset, false);
    }

    /**
     * Starts an endless grow/shrink loop: this phase scales up to maxScale, then pulseScaleBack
     * scales down, then this runs again. The loop does nothing if the view's tag is Boolean true,
     * and setting that tag ends it at the next phase boundary. When skipIfAnimating is true, a view
     * that already has an animation is left alone.
     */
    public static void pulseScale(final View view, final long duration, final float maxScale, final boolean skipIfAnimating) {
        // Proceeds unless the tag is Boolean true, and, when skipIfAnimating is true, only if
        // getAnimation() is null.
        if ((view.getTag() == null || !(view.getTag() instanceof Boolean) || !(boolean)view.getTag()) && (!skipIfAnimating || view.getAnimation() == null)) {
            // fillAfter is true so the view does not snap back to 1.0 when this phase ends and the
            // shrink phase takes over.
            final Animation scale = createScale(1.0f, maxScale, 1.0f, maxScale, duration, 0L, true);
            startAnimationWithListener(view, scale, new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    super.onAnimationEnd(animation);
                    // The arguments are passed on, so every cycle uses the first call's duration
                    // and scale.
                    pulseScaleBack(view, duration, maxScale);
                }
            });
        }
    }

    /**
     * Shrinks from maxScale back to 1.0, then hands control back to pulseScale to repeat the cycle.
     */
    private static void pulseScaleBack(final View view, final long duration, final float maxScale) {
        // This phase also fills after, so the view rests at normal size if the loop stops here.
        final Animation scale = createScale(maxScale, 1.0f, maxScale, 1.0f, duration, 0L, true);
        startAnimationWithListener(view, scale, new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                super.onAnimationEnd(animation);
                // Passing false skips the getAnimation() check, but the tag check still runs, and
                // that is where a Boolean true tag ends the loop.
                pulseScale(view, duration, maxScale, false);
            }
        });
    }

    /**
     * Rotates by degree, then repeats indefinitely until the view's tag is set to Boolean
     * true. When firstTurn is true, the first turn starts with no delay and is skipped if the view
     * is already animating. Every later turn waits delay before starting.
     */
    public static void spin(final View view, final long duration, final long delay, final float degree, final boolean firstTurn) {
        // Uses the same stop test as pulseScale: it runs unless the tag is Boolean true, and on
        // the first turn only if getAnimation() is null.
        if ((view.getTag() == null || !(view.getTag() instanceof Boolean) || !(boolean)view.getTag()) && (!firstTurn || view.getAnimation() == null)) {
            // Each turn rotates from 0 to degree without fillAfter, so the view goes back to its
            // original angle when a turn ends; with degree 360, duration 1000 and delay 500, the
            // view turns once in a second, rests half a second, then turns again.
            startAnimationWithListener(view, createRotation(duration, firstTurn ? 0L : delay, degree), new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    super.onAnimationEnd(animation);
                    // false makes each following turn use the delay start offset and bypass the
                    // getAnimation() check.
                    spin(view, duration, delay, degree, false);
                }
            });
        }
    }

    /**
     * Does nothing if view or animation is null; the listener is handed to setAnimationListener as
     * given, null included.
     */
    public static void startAnimationWithListener(final View view, final Animation animation, final SimpleAnimationListener simpleAnimationListener) {
        if (view != null && animation != null) {
            animation.setAnimationListener(simpleAnimationListener);
            // Clearing first removes any animation still attached to the view, including one held
            // by fillAfter, before the new one takes over.
            view.clearAnimation();
            view.startAnimation(animation);
        }
    }

    /**
     * Makes the view visible when the animation starts. If hideAtEnd is true, the view is hidden at
     * the end; it stays invisible but keeps its layout space.
     */
    public static void startAnimationWithVisibility(final View view, final boolean hideAtEnd, final Animation animation) {
        if (view != null && animation != null) {
            view.clearAnimation();
            // The listener is attached after startAnimation, and it replaces any listener the
            // caller had already set on this animation.
            view.startAnimation(animation);
            animation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (hideAtEnd) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    public static void playAnimationSetWithVisibility(final View view, final boolean hideAtEnd, final Animation... animations) {
        if (view != null) {
            // With shareInterpolator false each child keeps its own interpolator; the children run
            // together, each after its own start offset.
            final AnimationSet set = new AnimationSet(false);
            for (final Animation animation : animations) {
                set.addAnimation(animation);
            }
            // There is no clearAnimation here; startAnimation replaces the view's current
            // animation with the set.
            view.startAnimation(set);
            set.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (hideAtEnd) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Works like playAnimationSetWithVisibility, but visibility is left to the caller's listener,
     * which may be null.
     */
    public static void playAnimationSetWithListener(final View view, final SimpleAnimationListener animationListener, final Animation... animations) {
        if (view != null) {
            final AnimationSet set = new AnimationSet(false);
            for (final Animation animation : animations) {
                set.addAnimation(animation);
            }
            view.startAnimation(set);
            set.setAnimationListener(animationListener);
        }
    }

    /**
     * Because all three callbacks are empty, subclasses override only the ones they need, as the
     * loops and visibility helpers above do.
     */
    public static class SimpleAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(final Animation animation) {
        }

        public void onAnimationEnd(final Animation animation) {
        }

        public void onAnimationRepeat(final Animation animation) {
        }
    }
}
