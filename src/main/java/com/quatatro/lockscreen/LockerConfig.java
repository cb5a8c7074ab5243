package com.quatatro.lockscreen;

/**
 * The ad placements the app gives the locker module (LockScreenAds.init).
 */
public class LockerConfig {

    static String resultPageAdPlacement;

    /** The placement of the ad on the "done" result page, or null before LockScreenAds.init. */
    public static String getResultPageAdPlacement() {
        return resultPageAdPlacement;
    }
}
