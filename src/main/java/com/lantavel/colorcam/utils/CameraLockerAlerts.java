package com.lantavel.colorcam.utils;

import com.quatatro.lockscreen.LockerEnabledPrefs;

/**
 * The camera locker as an unlock path: items locked "until the camera locker is enabled" stay
 * locked, and the enable alert may show, while the locker is offered, off, and was never turned
 * off by the user. The alert's button turns it on.
 */
public class CameraLockerAlerts {

    public static boolean shouldShowAlert() {
        return LockerEnabledPrefs.getEnableAlertState() == 1;
    }

    public static boolean isLockEnabled() {
        return shouldShowAlert();
    }

    public static void markAlertClicked() {
        LockerEnabledPrefs.setLockerEnabled(true);
    }
}
