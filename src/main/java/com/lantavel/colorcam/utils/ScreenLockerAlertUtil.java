/*
 * Shows a camera locker prompt at most once, going by a persisted boolean that this class sets and
 * never clears. Showing also needs the OpenHomePageCameraLocker config (true by default),
 * CameraLockerAlerts.shouldShowAlert, and no other alert up in the shared AlertDisplayState. The
 * flag is set before the dialog is built. A click logs a locker event and calls
 * CameraLockerAlerts.markAlertClicked.
 */
package com.lantavel.colorcam.utils;

import android.view.View;

import com.quatatro.lockscreen.analytics.LockerEventLogger;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;
import com.lantavel.colorcam.R;

public class ScreenLockerAlertUtil {

    private static final String TAG = com.lantavel.colorcam.utils.ScreenLockerAlertUtil.class.getSimpleName();

    /**
     * 显示一次性的alert
     *
     * @return 是否显示了alert （在alert未显示时可能是因为之前已经显示过了）
     */
    public static boolean showAlert() {
        // The local flag and config check run before the check in CameraLockerAlerts.
        if (!shouldShowAlert()) {
            return false;
        }
        if (!CameraLockerAlerts.shouldShowAlert()) {
            return false;
        }

        if (AlertDisplayState.isShowing()) {  //已经有dialog在显示
            return false;
        }

        AlertDisplayState.onShow();

        // Written before the dialog is built, so even if showing fails this prompt is not tried
        // again.
        markAlertShown();

        CustomAlert.Builder builder = new CustomAlert.Builder();
        builder.setTitle(getAlertTitle()).setMessage(getAlertMessage()).setTopImageResource(R.drawable.screen_locker_enable_alert_top_image);
        builder.setPositiveButton(getAlertButtonText(), view -> {
            onAlertButtonClicked(view);
        }).setCancelable(false).setCanceledOnTouchOutside(false).setOnDismissListener(dialog -> AlertDisplayState.onDismiss()).show();
        return true;
    }

    private static boolean shouldShowAlert() {
        // The config value counts as true when it is missing.
        return !Preferences.getDefault().getBoolean("pref_key_camera_locker_enable_alert_has_show", false)
                && HSConfig.getBoolean(true, new String[]{"Application", "Ads", "OpenHomePageCameraLocker"});
    }

    private static void markAlertShown() {
        Preferences.getDefault().putBoolean("pref_key_camera_locker_enable_alert_has_show", true);
    }

    private static void onAlertButtonClicked(final View view) {
        // Logs the click together with the current locker state before telling CameraLockerAlerts
        // about it.
        LockerEventLogger.logEvent("GuideView", "ButtonOK", LockerEventLogger.getCurrentState());
        CameraLockerAlerts.markAlertClicked();
    }

    private static String getAlertTitle() {
        return AppContext.getContext().getString(R.string.camera_locker_enable_alert_title);
    }

    private static String getAlertMessage() {
        return AppContext.getContext().getString(R.string.camera_locker_enable_alert_message);
    }

    private static String getAlertButtonText() {
        return AppContext.getContext().getString(R.string.camera_locker_enable_alert_button_text);
    }
}
