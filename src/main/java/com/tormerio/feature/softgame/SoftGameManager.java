package com.tormerio.feature.softgame;

/**
 * The soft-game feature's setup: the ad placements its game screens show, a native placement for
 * the game list and an interstitial placement between games.
 */
public class SoftGameManager {

    private static final SoftGameManager INSTANCE = new SoftGameManager();

    private String nativeAdPlacement;
    private String interstitialAdPlacement;

    public static SoftGameManager getInstance() {
        return INSTANCE;
    }

    public void setAdPlacements(String nativeAdPlacement, String interstitialAdPlacement) {
        this.nativeAdPlacement = nativeAdPlacement;
        this.interstitialAdPlacement = interstitialAdPlacement;
    }
}
