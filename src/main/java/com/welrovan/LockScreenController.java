package com.welrovan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.R;
import com.welrovan.locker.LockerPanel;

/**
 * The overlay lock screen. It listens for the screen going off; then, when the locker is on (or
 * the charging screen is due), it adds the lock panel as a window over the keyguard
 * (LockScreenHelper.createLayoutParams). The panel's slide gesture dismisses it.
 */
public class LockScreenController {

    private static final String TAG = "LockScreenController";

    private final Context context;
    private final WindowManager windowManager;

    private ViewGroup rootView;
    private LockScreenPanel panel;
    private Bundle savedState;

    private boolean active;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && (LockerEnabledPrefs.isLockerEnabled() || ChargingScreenManager.getInstance().isChargingScreenDue())) {
                show();
            }
        }
    };

    public LockScreenController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /** The keep-alive service runs. */
    public void start() {
        active = true;
    }

    /** The state the next panel is bound with. */
    public void restoreState(Bundle savedInstanceState) {
        savedState = savedInstanceState;
    }

    /**
     * Stops the keep-alive service; visibility is the panel's (View.VISIBLE or INVISIBLE).
     */
    public void stop(int visibility) {
        Logger.debug(TAG, "stop keep alive, panel visibility " + visibility);
        active = false;
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    public boolean isActive() {
        return active;
    }

    public boolean isShowing() {
        return rootView != null;
    }

    /** Adds the lock panel window, unless it is already showing. */
    public void show() {
        if (rootView != null) {
            return;
        }
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.lock_screen_root, null);
        panel = new LockerPanel(this);
        panel.bind(rootView, savedState);
        try {
            windowManager.addView(rootView, LockScreenHelper.createLayoutParams());
        } catch (RuntimeException e) {
            // No overlay permission: there is no lock screen this time.
            Logger.error(TAG, "lock screen window refused: " + e);
            rootView = null;
            panel = null;
            return;
        }
        LockScreenState.setShown(true);
        panel.setVisible(context, true);
    }

    /** Removes the lock panel window and keeps the process alive for the next screen-off. */
    public void dismiss() {
        if (rootView == null) {
            return;
        }
        panel.setVisible(context, false);
        windowManager.removeViewImmediate(rootView);
        rootView = null;
        panel = null;
        LockScreenState.setShown(false);
        LockScreenManager.getInstance().startKeepAliveService();
    }
}
