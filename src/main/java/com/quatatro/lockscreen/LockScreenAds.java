package com.quatatro.lockscreen;

import net.vallara.ads.common.PlacementManager;

/**
 * Gives the locker module its ad placements and activates them.
 */
public class LockScreenAds {

    /**
     * @param resultPagePlacement the ad placement of the result page ("done" page)
     * @param lockerPlacement     the ad placement of the lock screen
     */
    public static void init(String resultPagePlacement, String lockerPlacement) {
        LockerConfig.resultPageAdPlacement = resultPagePlacement;
        PlacementManager.getInstance().activatePlacement(resultPagePlacement);
        PlacementManager.getInstance().activatePlacement(lockerPlacement);
    }
}
