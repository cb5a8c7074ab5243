// Stand-in for the ad network's interstitial placement manager (the ad network can't be had
// here): there is no ad to preload, so activating a placement does nothing.
package net.vallara.ads.interstitialad;

public class InterstitialAdManager {

    private static final InterstitialAdManager instance = new InterstitialAdManager();

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    public void activatePlacements(String... placements) {
    }
}
