/*
 * Content of the overlay popup. It inflates a bottom or center tip layout according to the guide
 * config, fills in the app icon and name, and either runs or freezes a Lottie animation. Any key
 * event or outside touch asks NotificationPopupManager to hide it.
 */
package com.bravoria.notification;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.manager.CallManager;
import com.airbnb.lottie.LottieAnimationView;

public class NotificationPopupView extends RelativeLayout {

    private WindowManager.LayoutParams layoutParams;
    /**
     * Read once per instance, before the constructor body runs, so getLayout and bindViews see the
     * same config.
     */
    private final NotificationAccessGuideAlertActivity.GuideConfig guideConfig = CallManager.getInstance().getConfig().getNotificationGuideConfig();

    public NotificationPopupView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(getLayout(), this);
        bindViews();
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
        setLayoutParams(layoutParams);
    }

    public void setDescText(String text) {
        TextView descView = (TextView) findViewById(R.id.description);
        descView.setText(text);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                // ACTION_OUTSIDE arrives only because the manager sets FLAG_WATCH_OUTSIDE_TOUCH on
                // this window.
                NotificationPopupManager.getInstance().hide();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event, down or up and including back, hides the popup; the event is still passed
        // on.
        NotificationPopupManager.getInstance().hide();
        return super.dispatchKeyEvent(event);
    }

    private void bindViews() {
        ImageView icon = (ImageView) findViewById(R.id.app_icon);
        icon.setImageResource(guideConfig.getAppIconRes());

        TextView name = (TextView) findViewById(R.id.app_name);
        name.setText(guideConfig.getAppName());

        LottieAnimationView animView = (LottieAnimationView) findViewById(R.id.lottie_anim);
        // When the config is not animated, the animation is shown as a still frame at 60 percent
        // of its length.
        if (guideConfig.isAnimated()) {
            animView.playAnimation();
            animView.loop(true);
        } else {
            animView.setProgress(0.6f);
        }
    }

    private int getLayout() {
        return guideConfig.isBottomStyle() ? R.layout.acb_phone_notification_usage_access_bottom_tip
                : R.layout.acb_phone_notification_usage_access_center_tip;
    }

}
