// Stand-in for the ad network's ad manager (the ad network can't be had here): nothing is
// preloaded.
package com.tormerio.keyboardutils.ads;

public class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public boolean isPreloadEnabled() {
        return false;
    }
}
