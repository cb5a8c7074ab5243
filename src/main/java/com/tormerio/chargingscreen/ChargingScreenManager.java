package com.tormerio.chargingscreen;

import android.content.Context;
import android.view.View;

import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppContext;
import com.tormerio.battery.BatteryMonitor;
import com.tormerio.chargingscreen.notification.ChargingNotification;
import com.tormerio.chargingscreen.popup.BaseChargingPopup;
import com.tormerio.chargingscreen.popup.DisabledPlugPopup;
import com.tormerio.chargingscreen.popup.FullChargedPushPopup;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.welrovan.LockScreenManager;

/**
 * The charging screen module. After init it follows the battery (BatteryMonitor):
 * - plugged in with the charging screen enabled: the charging screen (the lock panel, which shows
 *   the charging state) comes up; it also comes up when the screen goes off while charging;
 * - plugged in with it disabled: the "charging screen disabled" popup, and the charging
 *   notification (ChargingNotification follows the same state changes) offer to enable it;
 * - fully charged: the full-charge popup.
 */
public class ChargingScreenManager {

    private static ChargingScreenManager instance;

    private boolean started;
    private ChargingNotification notification;
    private BaseChargingPopup popup;
    private BatteryMonitor.ChargingState lastState;

    private final NotificationObserver batteryObserver = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle data) {
            onChargingStateChanged(BatteryMonitor.getInstance().getChargingState());
        }
    };

    public static synchronized ChargingScreenManager getInstance() {
        if (instance == null) {
            instance = new ChargingScreenManager();
        }
        return instance;
    }

    /**
     * @param enabled           whether the app offers the charging screen; false hides its setting
     *                          and nothing follows the battery
     * @param adPlacement       the ad placement of the charging screen (the ad stand-in has no ad)
     * @param reportAdPlacement the ad placement of the charging report (likewise)
     */
    public static void init(boolean enabled, String adPlacement, String reportAdPlacement) {
        getInstance().start(enabled);
    }

    private synchronized void start(boolean enabled) {
        ChargingPreferences.setSettingHidden(!enabled);
        if (!enabled || started) {
            return;
        }
        started = true;
        notification = new ChargingNotification();
        lastState = BatteryMonitor.getInstance().getChargingState();
        NotificationCenter.addObserver(BatteryMonitor.CHARGING_STATE_CHANGED, batteryObserver);
    }

    private void onChargingStateChanged(BatteryMonitor.ChargingState state) {
        boolean pluggedIn = lastState == BatteryMonitor.ChargingState.STATE_DISCHARGING
                && state != BatteryMonitor.ChargingState.STATE_DISCHARGING;
        boolean becameFull = lastState != BatteryMonitor.ChargingState.STATE_CHARGING_FULL
                && state == BatteryMonitor.ChargingState.STATE_CHARGING_FULL;
        lastState = state;
        Context context = AppContext.getContext();
        if (state == BatteryMonitor.ChargingState.STATE_DISCHARGING) {
            dismissPopup();
        } else if (pluggedIn && ChargingPreferences.isChargingScreenEnabled()) {
            showChargingScreen();
        } else if (pluggedIn) {
            showPopup(new DisabledPlugPopup(context, becameFull ? 0 : 1));
        } else if (becameFull) {
            showPopup(new FullChargedPushPopup(context));
        }
    }

    private void showPopup(BaseChargingPopup newPopup) {
        dismissPopup();
        popup = newPopup;
        // A popup that dismisses itself (after its time on screen) is forgotten as it leaves the window.
        popup.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                popup = null;
            }
        });
        popup.show();
    }

    private void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /** Whether the charging screen should show now: enabled and charging. */
    public boolean isChargingScreenDue() {
        return started && ChargingPreferences.isChargingScreenEnabled() && BatteryMonitor.getInstance().isCharging();
    }

    private void showChargingScreen() {
        if (isChargingScreenDue()) {
            LockScreenManager.getInstance().showLockScreen();
        }
    }

    public void onNotificationShown() {
        EventLogger.logEvent("Charging_Notification_Shown");
    }

    /** The charging notification was tapped, which enabled the charging screen. */
    public void onNotificationClicked() {
        EventLogger.logEvent("Charging_Notification_Clicked");
        dismissPopup();
        notification.cancelNotification();
        showChargingScreen();
    }

    /** The "charging screen disabled" popup was tapped, which enabled the charging screen. */
    public void onChargingEnabled() {
        EventLogger.logEvent("Charging_Popup_Enable_Clicked");
        dismissPopup();
        notification.cancelNotification();
        showChargingScreen();
    }

    /** The charging screen was turned off: a charging screen on show goes, unless the locker keeps it. */
    public void stopChargingScreen() {
        if (!LockerEnabledPrefs.isLockerEnabled()) {
            LockScreenManager.getInstance().dismissLockScreen();
        }
    }
}
