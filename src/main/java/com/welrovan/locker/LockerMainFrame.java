package com.welrovan.locker;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatatro.lockscreen.PremiumLockerSearchActivity;
import com.tormerio.battery.BatteryMonitor;
import com.tormerio.chargingscreen.notification.ChargingNotification;
import com.tormerio.chargingscreen.settings.LockerSettings;
import com.tormerio.keyboardutils.R;
import com.welrovan.LockScreenPanel;
import com.welrovan.locker.slide.SlideListener;
import com.welrovan.locker.slide.SlideTouchListener;

/**
 * The lock screen's main page (layout locker_main_frame_new): clock and date, the charging state
 * while plugged in, the search entry of the premium locker, and the "slide up to unlock" hint.
 * The whole page takes the slide gesture.
 */
public class LockerMainFrame extends FrameLayout {

    private LockScreenPanel lockScreen;

    public LockerMainFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View searchEntry = findViewById(R.id.locker_search_entry);
        searchEntry.setVisibility(LockerSettings.getInstance().getLockerType() == LockerSettings.LOCKER_TYPE_PREMIUM ? VISIBLE : GONE);
        searchEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen shows over the keyguard; the overlay would cover it, so it goes.
                ((LockerPanel) lockScreen).unlock();
                Intent intent = new Intent(getContext(), PremiumLockerSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextView chargingState = (TextView) findViewById(R.id.locker_charging_state);
        if (BatteryMonitor.getInstance().isCharging()) {
            chargingState.setText(ChargingNotification.getChargingStateText());
            chargingState.setVisibility(VISIBLE);
        } else {
            chargingState.setVisibility(GONE);
        }
    }

    public void setSlidingUpCallback(SlideListener callback) {
        setOnTouchListener(new SlideTouchListener(0, callback));
    }

    public void setLockScreen(LockScreenPanel lockScreen) {
        this.lockScreen = lockScreen;
    }
}
