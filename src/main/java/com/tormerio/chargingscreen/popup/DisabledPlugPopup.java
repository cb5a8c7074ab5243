/*
 * Bottom-anchored popup that offers to turn the charging screen back on, with its title chosen by
 * a mode value. Tapping either the enable button or anywhere on the popup saves the enabled
 * preference and notifies the charging-screen manager. Instead of the base class's timed
 * auto-dismiss, startAnimation runs a slide-in and a delayed slide-out together, and the end of
 * the slide-out calls dismiss. stopAnimation detaches listeners before cancelling so that path
 * does not fire again.
 */
package com.tormerio.chargingscreen.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.chargingscreen.notification.ChargingNotification;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.BackgroundDrawables;

@SuppressLint("ViewConstructor")
public class DisabledPlugPopup extends BaseChargingPopup {

    private TextView timeIndicator;
    private TextView titleText;
    private ObjectAnimator exitAnimator;
    /**
     * Selects the title: 1 shows the current charging-state text and 0 shows the fully charged
     * string; any other value leaves the title as it was.
     */
    private int mode;

    public DisabledPlugPopup(Context context, int mode) {
        super(context);
        this.mode = mode;
        titleText = (TextView) rootView.findViewById(R.id.txt_title);
        timeIndicator = (TextView) rootView.findViewById(R.id.txt_left_time_indicator);
        View button = rootView.findViewById(R.id.tv_enable);
        button.setBackgroundDrawable(BackgroundDrawables.createRippleFromColorRes(R.color.charging_green));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargingPreferences.setChargingScreenEnabled(true);
                ChargingScreenManager.getInstance().onChargingEnabled();
            }
        });
        // Runs only after the views are looked up, since it writes to titleText and timeIndicator.
        updateContent();
        // The same enabling action is bound to the whole popup, so a tap outside the button
        // behaves like the button.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargingPreferences.setChargingScreenEnabled(true);
                ChargingScreenManager.getInstance().onChargingEnabled();
            }
        });
    }

    /**
     * Can be called while the popup is shown to switch the title in place, for example from the
     * charging text (1) to the full-charge string (0).
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateContent();
    }

    public void updateContent() {
        String chargingStateText = ChargingNotification.getChargingStateText();
        if (mode == 1) {
            titleText.setText(chargingStateText);
        } else if (mode == 0) {
            titleText.setText(getContext().getResources().getString(R.string.charging_module_real_full_charged));
        }

        timeIndicator.setVisibility(View.VISIBLE);
        timeIndicator.setText(R.string.enable_charging_detail);
    }

    @Override
    public boolean show() {
        // No auto-dismiss here; the exit animation set up in startAnimation closes the popup
        // instead.
        return super.showWindow(false);
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.charging_module_disabled_plug;
    }

    @Override
    public void configureLayoutParams() {
        layoutParams.gravity = Gravity.BOTTOM;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    @Override
    protected void startAnimation() {
        // Slides up from one measured height below its final place while fading in from 0.3 to 1;
        // a 200 px tall view starts 200 px lower.
        animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("alpha", 0.3f, 1f)
                , PropertyValuesHolder.ofFloat("translationY", rootView.getMeasuredHeight(), 0));
        animator.setDuration(400);

        exitAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("alpha", 1f, 0.3f)
                , PropertyValuesHolder.ofFloat("translationY", 0, rootView.getMeasuredHeight()));
        // Both animators start together; the 5000 ms start delay holds the slide-out until well
        // after the 400 ms entry has finished.
        exitAnimator.setStartDelay(5000);
        exitAnimator.setDuration(400);

        animator.start();
        exitAnimator.start();
        exitAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends the popup when the slide-out completes, about 5.4 s after the reveal.
                dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void stopAnimation() {
        if (animator != null) {
            // Listeners are removed first because cancel also reports an animation end, which
            // would otherwise call dismiss again from within dismiss.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }

        if (exitAnimator != null) {
            exitAnimator.removeAllListeners();
            exitAnimator.cancel();
            exitAnimator = null;
        }
    }
}
