package com.lantavel.colorcam.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Translate animations measured in fractions of the animated view's own size.
 */
public class SlideAnimations {

    public static Animation createSlideInFromBottom(int durationMs) {
        return createVertical(1f, 0f, durationMs);
    }

    public static Animation createSlideOutToBottom(int durationMs) {
        return createVertical(0f, 1f, durationMs);
    }

    /** Horizontal slide from fromX to toX (fractions of the view's width). */
    public static Animation createSlideBetween(float fromX, float toX, int durationMs) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(durationMs);
        return animation;
    }

    /** Vertical slide from fromY to toY (fractions of the view's height). */
    public static Animation createVerticalSlideBetween(float fromY, float toY, int durationMs) {
        return createVertical(fromY, toY, durationMs);
    }

    private static Animation createVertical(float fromY, float toY, int durationMs) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        return animation;
    }
}
