package com.quatatro.lockscreen.analytics;

import com.kc.analytics.AnalyticsTracker;
import com.quatatro.lockscreen.LockerEnabledPrefs;

/**
 * The locker module's analytics events: "Locker_<category>_<action>" with the locker state.
 */
public class LockerEventLogger {

    public static void logEvent(String category, String action, String lockerState) {
        AnalyticsTracker.logEvent("Locker_" + category + "_" + action, "LockerState", lockerState);
    }

    /** "On" or "Off", as the locker switch is now. */
    public static String getCurrentState() {
        return LockerEnabledPrefs.isLockerEnabled() ? "On" : "Off";
    }
}
