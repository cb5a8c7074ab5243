/*
 * Decides whether to show a prompt about the charging screen feature, shows it, and counts how
 * often it has been shown. canShowAlert always runs the charging-state checks in
 * canShowChargingAlert; when asked, it also runs a config-based show cap and a session-interval
 * rule. If nothing blocks it, showAlert claims the shared AlertDisplayState, optionally bumps the
 * persisted count, logs, and shows a CustomAlert that cannot be cancelled and that releases the
 * state when dismissed. getPriority returns a configured priority value.
 */
package com.lantavel.colorcam.utils;

import android.content.Context;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.SessionManager;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;
import com.lantavel.colorcam.R;
import com.kc.analytics.AnalyticsTracker;

public class ChargingAlertUtil {
    private static final String TAG = ChargingAlertUtil.class.getSimpleName();

    /**
     * Returns true only when the dialog was shown. A false showCountIncremental skips the cap and
     * session checks and the increment, but not the charging-state checks.
     */
    public static boolean showAlert(Context context, boolean showCountIncremental) {
        if (!canShowAlert(showCountIncremental)) {
            return false;
        }

        if (AlertDisplayState.isShowing()) {
            return false;
        }

        AlertDisplayState.onShow();

        if (showCountIncremental) {
            incrementShowCount();
        }

        AnalyticsTracker.logEvent("alert_charging_show");

        CustomAlert.Builder builder = new CustomAlert.Builder(context);
        builder.setTitle(getAlertTitle()).setMessage(getAlertMessage()).setTopImageResource(R.drawable.charging_enable_alert_top_image);
        builder.setPositiveButton(getAlertButtonText(), view -> {
            // The click passes false to ChargingPreferences.enableCharging, then logs the click
            // event.
            ChargingPreferences.enableCharging(false);
            AnalyticsTracker.logEvent("alert_charging_click");
        }).setCancelable(false).setCanceledOnTouchOutside(false).setOnDismissListener(dialog -> AlertDisplayState.onDismiss()).show();
        return true;
    }

    public static String getAlertTitle() {
        return AppContext.getContext().getString(R.string.charging_enable_alert_title);
    }

    public static String getAlertMessage() {
        return AppContext.getContext().getString(R.string.charging_enable_alert_message);
    }

    public static String getAlertButtonText() {
        return AppContext.getContext().getString(R.string.enable);
    }

    /**
     * All three checks must pass: the feature status is 1, it has never been enabled, and the
     * charging screen is not on now.
     */
    private static boolean canShowChargingAlert() {
        // status 1: charging is disabled by default
        if (ChargingPreferences.getFeatureStatus() != 1) {
            Logger.info(TAG, "Charging is NOT default disabled");
            return false;
        }

        if (ChargingPreferences.getInstance().hasEnabledOnce()) {
            Logger.info(TAG, "Charging enable once");
            return false;
        }
        if (ChargingPreferences.isChargingScreenEnabled()) {
            Logger.info(TAG, "Charging opened");
            return false;
        }
        return true;
    }


    private static void incrementShowCount() {
        int showCount = Preferences.create(AppContext.getContext()).getInt("pref_key_charging_enable_alert_show_count", 0);
        showCount++;
        Preferences.create(AppContext.getContext()).putInt("pref_key_charging_enable_alert_show_count", showCount);
    }

    /**
     * The charging-state check comes before the config checks and is never skipped.
     */
    private static boolean canShowAlert(boolean checkAlertConfig) {
        if (!canShowChargingAlert()) {
            return false;
        }
        if (checkAlertConfig) {
            if (hasReachedMaxShowCount()) {
                Logger.info(TAG, "Charging enable alert achieved max show count");
                return false;
            }

            if (!isInSessionInterval()) {
                Logger.info(TAG, "Charging enable alert should not show at session: " + SessionManager.getCurrentSessionId());
                return false;
            }
        }
        return true;
    }

    private static boolean hasReachedMaxShowCount() {
        int maxCount = HSConfig.getInteger(3, new String[]{"Application", "FeaturePrompt", "ChargerLockerAlert", "MaxShowCount"});
        Logger.info(TAG, "MaxShowCount: " + maxCount);
        // Unlike the camera locker version, the cap has no extra flag. With the default 3, a
        // stored count of 3 stops further counted shows.
        return getShowCount() >= maxCount;
    }

    private static boolean isInSessionInterval() {
        int interval = HSConfig.getInteger(3, new String[]{"Application", "FeaturePrompt", "ChargerLockerAlert", "SessionInterval"});
        Logger.info(TAG, "SessionInterval: " + interval);
        // Zero or negative turns the rule off. With interval 3, only sessions where session % 4 ==
        // 1 pass (1, 5, 9…).
        if (interval > 0) {
            int session = SessionManager.getCurrentSessionId();
            return ((session) % (interval + 1)) == 1;
        }
        return true;
    }

    public static int getShowCount() {
        return Preferences.create(AppContext.getContext()).getInt("pref_key_charging_enable_alert_show_count", 0);
    }

    public static int getPriority() {
        // Falls back to 0 when the config has no value.
        int priority = HSConfig.getInteger(0, new String[]{"Application", "FeaturePrompt", "ChargerLockerAlert", "Priority"});
        Logger.info(TAG, "Priority: " + priority);
        return priority;
    }
}
