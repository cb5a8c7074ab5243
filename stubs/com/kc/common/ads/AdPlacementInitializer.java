// Stand-in for the ad network's placement start-up (the ad network can't be had here): it
// activates the placement on the placement manager stand-in.
package com.kc.common.ads;

import android.app.Application;

import net.vallara.ads.common.PlacementManager;

public class AdPlacementInitializer {

    public static void init(Application application, String placement) {
        PlacementManager.getInstance().activatePlacement(placement);
    }
}
