/*
 * Bottom-anchored popup for a full charge that slides and fades in from below. It keeps the
 * inherited show, so the base class's 5 s auto-dismiss closes it.
 */
package com.tormerio.chargingscreen.popup;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;

import com.tormerio.keyboardutils.R;

@SuppressLint("ViewConstructor")
public class FullChargedPushPopup extends BaseChargingPopup {

    public FullChargedPushPopup(Context context) {
        super(context);
        initContent();
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.charging_module_push_full_charged;
    }

    @Override
    public void configureLayoutParams() {
        layoutParams.gravity = Gravity.BOTTOM;
    }

    /**
     * Empty; the inflated layout needs no content set after construction.
     */
    public void initContent() {
    }

    @Override
    protected void startAnimation() {
        // Starts one measured height below its final place at 0.3 alpha and rises into position
        // over 400 ms.
        animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("alpha", 0.3f, 1f)
                , PropertyValuesHolder.ofFloat("translationY", rootView.getMeasuredHeight(), 0));
        animator.setDuration(400);

        animator.start();
    }

    @Override
    protected void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }
}
