package com.lantavel.colorcam.utils;

import android.content.Context;

import com.tormerio.commons.config.HSConfig;

/**
 * The alert that offers to turn on the screen (camera) locker: shown through CameraLockerAlertUtil
 * while the locker can be offered, and its button turns the locker on.
 */
public class ScreenLockerAlerts {

    /**
     * Returns true only when the alert was shown. showCountIncremental applies the show cap and
     * session rule and counts this show, as in CameraLockerAlertUtil.
     */
    public static boolean showEnableAlert(Context context, boolean showCountIncremental) {
        if (!CameraLockerAlerts.shouldShowAlert()) {
            return false;
        }
        return CameraLockerAlertUtil.showAlert(showCountIncremental, view -> CameraLockerAlerts.markAlertClicked());
    }

    public static int getShowCount() {
        return CameraLockerAlertUtil.getShowCount();
    }

    /**
     * Defaults to 0 when the config has no Priority entry.
     */
    public static int getPriority() {
        return HSConfig.getInteger(0, "Application", "FeaturePrompt", "CameraLockerAlert", "Priority");
    }
}
