/*
 * A RecyclerView that scrolls with a sharper easing curve and ignores slow flings.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

public class SpeedyRecyclerView extends RecyclerView {
    public SpeedyRecyclerView(Context context) {
        super(context);
    }

    public SpeedyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void smoothScrollBy(int velocityX, int velocityY) {
        super.smoothScrollBy(velocityX, velocityY, new Interpolator() {
            @Override
            public float getInterpolation(float normalizedTime) {
                // The curve 1 - |t - 1|^10 front-loads the movement: at t = 0.5 it is already 1 -
                // 0.5^10, about 0.999 of the distance, so most of the scroll happens early and the
                // rest eases out.
                return (float) (1 - Math.pow(Math.abs(normalizedTime - 1), 10));
            }
        });
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        int minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        // A fling goes ahead only if one axis reaches 20 times the system minimum. With a minimum
        // of 50 px/s, anything under 1000 px/s on both axes is dropped and reported as unhandled.
        if(Math.abs(velocityX) < 20 * minFlingVelocity && Math.abs(velocityY) < 20 * minFlingVelocity){
            return false;
        }
        return super.fling(velocityX, velocityY);
    }
}
