/*
 * Decides whether to show a camera locker prompt, shows it, and counts how often it has been
 * shown. showAlert runs the limit checks in canShowAlert only when the caller asks for counting.
 * It then backs off if the shared AlertDisplayState says another alert is up, claims that state,
 * and builds a CustomAlert that cannot be cancelled and whose dismiss listener releases the state.
 * Title, message and button text all come from the same three-way branch on AutoPilotUtils flags.
 * The show count is kept in one Preferences key, written by incrementShowCount and read by
 * getShowCount.
 */
package com.lantavel.colorcam.utils;

import android.text.TextUtils;
import android.view.View;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.SessionManager;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;
import com.lantavel.colorcam.R;
import com.kc.analytics.AnalyticsTracker;

public class CameraLockerAlertUtil {
    private static final String TAG = CameraLockerAlertUtil.class.getSimpleName();

    private static boolean shown = false;

    /**
     * Same as the two-argument form, with no extra click action.
     */
    public static boolean showAlert(boolean showCountIncremental) {
        return showAlert(showCountIncremental, null);
    }

    /**
     * showCountIncremental both turns on the count and session checks and turns on the increment.
     * A call with false skips every limit and leaves the count unchanged. Returns true only when
     * the dialog was built and shown.
     */
    public static boolean showAlert(boolean showCountIncremental, final View.OnClickListener buttonClick) {
        if (!canShowAlert(showCountIncremental)) {
            return false;
        }

        if (AlertDisplayState.isShowing()) {
            return false;
        }

        // Must pair with AlertDisplayState.onDismiss in the dismiss listener below; an unpaired
        // onShow would keep isShowing true and block every later alert that checks it.
        AlertDisplayState.onShow();

        AnalyticsTracker.logEvent("alert_camera_locker_show");

        // The count is bumped before the dialog is built, so it counts attempts that got past the
        // checks.
        if (showCountIncremental) {
            incrementShowCount();
        }

        if (AutoPilotUtils.isDownloadTestEnabled()) {
            logAlertShown();
        }

        CustomAlert.Builder builder = new CustomAlert.Builder();
        builder.setTitle(getAlertTitle()).setMessage(getAlertMessage()).setTopImageResource(R.drawable.camera_locker_enable_alert_top_image).setOnDismissListener(dialog -> {
            AlertDisplayState.onDismiss();
        }).setCancelable(false).setCanceledOnTouchOutside(false).setPositiveButton(getAlertButtonText(), view -> {

            // In the download test the click is both logged and reported to AutoPilotUtils.
            // Otherwise it is reported only when no-alert mode is off. The caller's listener runs
            // after either branch.
            if (AutoPilotUtils.isDownloadTestEnabled()) {
                logAlertClicked();
                AutoPilotUtils.onAlertOkClicked();
            } else if (!AutoPilotUtils.isNoAlert()) {
                AutoPilotUtils.onAlertOkClicked();
            }

            if (buttonClick != null) {
                buttonClick.onClick(view);
            }

        }).show();
        return true;
    }

    private static void logAlertShown() {
        AutoPilotUtils.logEvent("topic-1510648603497", "alert_show");
    }


    private static void logAlertClicked() {
        AutoPilotUtils.logEvent("topic-1510648603497", "alert_clicked");
    }

    /**
     * The first branch (test enabled, or occasion "download_alert") uses remote text with the
     * screen locker string as fallback. The second (no-alert off) uses the camera locker string.
     * Otherwise the screen locker string is used. getAlertMessage and getAlertButtonText follow
     * the same order.
     */
    public static String getAlertTitle() {
        if (AutoPilotUtils.isDownloadTestEnabled() || TextUtils.equals(AutoPilotUtils.fetchAlertOccasion(), "download_alert")) {
            return AutoPilotUtils.withDefault("topic-1510648603497", "alert_text_title",
                    AppContext.getContext().getString(R.string.screen_locker_enable_alert_title));
        } else if (!AutoPilotUtils.isNoAlert()) {
            return AppContext.getContext().getString(R.string.camera_locker_enable_alert_title);
        } else {
            return AppContext.getContext().getString(R.string.screen_locker_enable_alert_title);
        }
    }

    public static String getAlertMessage() {
        if (AutoPilotUtils.isDownloadTestEnabled() || TextUtils.equals(AutoPilotUtils.fetchAlertOccasion(), "download_alert")) {
            return AutoPilotUtils.withDefault("topic-1510648603497", "alert_text_body",
                    AppContext.getContext().getString(R.string.screen_locker_enable_alert_message));
        } else if (!AutoPilotUtils.isNoAlert()) {
            return AppContext.getContext().getString(R.string.camera_locker_enable_alert_message);
        } else {
            return AppContext.getContext().getString(R.string.screen_locker_enable_alert_message);
        }
    }

    public static String getAlertButtonText() {
        if (AutoPilotUtils.isDownloadTestEnabled() || TextUtils.equals(AutoPilotUtils.fetchAlertOccasion(), "download_alert")) {
            return AutoPilotUtils.withDefault("topic-1510648603497", "alert_text_button",
                    AppContext.getContext().getString(R.string.screen_locker_enable_alert_button_text));
        } else if (!AutoPilotUtils.isNoAlert()) {
            return AppContext.getContext().getString(R.string.camera_locker_enable_alert_button_text);
        } else {
            return AppContext.getContext().getString(R.string.screen_locker_enable_alert_button_text);
        }
    }


    /**
     * Read, add one, write back: a stored 2 becomes 3; a missing key reads as 0 and becomes 1.
     */
    private static void incrementShowCount() {
        int showCount = Preferences.create(AppContext.getContext()).getInt("pref_key_camera_locker_enable_alert_show_count", 0);
        showCount++;
        Preferences.create(AppContext.getContext()).putInt("pref_key_camera_locker_enable_alert_show_count", showCount);
    }

    /**
     * With checkAlertConfig false this always returns true.
     */
    private static boolean canShowAlert(boolean checkAlertConfig) {
        if (checkAlertConfig) {
            if (hasReachedMaxShowCount()) {
                Logger.info(TAG, "Camera locker enable alert achieved max show count");
                return false;
            }

            if (!isInSessionInterval()) {
                Logger.info(TAG, "Camera locker enable alert should not show at session: " + SessionManager.getCurrentSessionId());
                return false;
            }
        }
        return true;
    }

    private static boolean hasReachedMaxShowCount() {
        // Falls back to 3 when the config has no value.
        int maxCount = HSConfig.getInteger(3, new String[]{"Application", "FeaturePrompt", "CameraLockerAlert", "MaxShowCount"});
        Logger.info(TAG, "MaxShowCount: " + maxCount);
        // The cap applies only while AutoPilotUtils.isAlertEnabled is true; otherwise this returns
        // false for any count.
        return getShowCount() >= maxCount && AutoPilotUtils.isAlertEnabled();
    }


    private static boolean isInSessionInterval() {
        int interval = HSConfig.getInteger(3, new String[]{"Application", "FeaturePrompt", "CameraLockerAlert", "SessionInterval"});
        Logger.info(TAG, "SessionInterval: " + interval);
        // A zero or negative interval turns the rule off. With interval 3 the modulus is 4, so
        // only sessions 1, 5, 9… pass.
        if (interval > 0) {
            int session = SessionManager.getCurrentSessionId();
            return ((session) % (interval + 1)) == 1;
        }
        return true;
    }

    public static int getShowCount() {
        return Preferences.create(AppContext.getContext()).getInt("pref_key_camera_locker_enable_alert_show_count", 0);
    }
}
