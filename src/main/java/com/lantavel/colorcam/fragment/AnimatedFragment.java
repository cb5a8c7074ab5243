/*
 * Plays a slide-in-from-bottom animation, built with argument 200, on the root view when the view
 * is created and each time the fragment is unhidden. It keeps the last animation so isAnimating
 * can tell whether it has started but not yet ended.
 */
package com.lantavel.colorcam.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

import com.lantavel.colorcam.utils.SlideAnimations;

public class AnimatedFragment extends Fragment {
    private Animation animation;

    public void playAnimation(Animation animation) {
        this.animation = animation;
        // Before a view exists the animation is only stored.
        if (getView() != null) {
            getView().startAnimation(animation);
        }
    }

    public boolean isAnimating() {
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            playAnimation(SlideAnimations.createSlideInFromBottom(200));
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playAnimation(SlideAnimations.createSlideInFromBottom(200));
    }
}
