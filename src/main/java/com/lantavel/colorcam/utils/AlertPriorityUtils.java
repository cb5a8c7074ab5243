/*
 * Shows at most one of three alerts (screen locker, call assistant, charging). It tries them in an
 * order picked by the priority value and stops at the first whose show call returns true. Each
 * show call gets the context and true, and the boolean result tells the caller whether any alert
 * opened. A separate helper checks whether an intent came from the camera screen by looking for a
 * marker extra.
 */
package com.lantavel.colorcam.utils;

import android.content.Context;
import android.content.Intent;

import com.tormerio.commons.utils.Logger;

public class AlertPriorityUtils {


    /**
     * Priority 0 tries screen locker, then call assistant, then charging. Priority 1 tries call
     * assistant, charging, screen locker. Priority 2 tries charging, screen locker, call
     * assistant. Any other value logs an error and returns false.
     */
    public static boolean openAlertByPriority( Context context, int priority) {
        boolean isOpenSomethingMainAlert = false;
        Logger.debug("OpenAlert priority  = " + priority);
        switch (priority) {
            case 0:
                if (ScreenLockerAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (CallAssistantAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (ChargingAlertUtil.showAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else {
                    Logger.debug("OpenAlert priority  = " + priority + " show nothing.");
                }
                break;
            case 1:
                if (CallAssistantAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (ChargingAlertUtil.showAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (ScreenLockerAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else {
                    Logger.debug("OpenAlert priority  = " + priority + " show nothing.");
                }
                break;
            case 2:
                if (ChargingAlertUtil.showAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (ScreenLockerAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else if (CallAssistantAlerts.showEnableAlert(context, true)) {
                    isOpenSomethingMainAlert = true;
                } else {
                    Logger.debug("OpenAlert priority  = " + priority + " show nothing.");
                }
                break;
            default:
                Logger.error("OpenAlert priority wrong");
                break;
        }

        return isOpenSomethingMainAlert;
    }


    public static boolean isOpenedFromCamera(Intent intent) {
        // Only the presence of the key matters, not its value.
        return intent.hasExtra("intent_extra_camera_activity_from_internal");
    }

}
