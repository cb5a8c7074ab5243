// Stand-in for the ad network's ad loader (the ad network can't be had here): an interstitial
// request answers "no ad" like InterstitialAdHelper.
package com.tormerio.keyboardutils.ads;

import net.vallara.ads.interstitialad.InterstitialAd;

public class AdLoader {

    public static InterstitialAd loadInterstitial(String placement, String title, String subtitle, boolean show,
                                                  InterstitialAdHelper.OnAdResultListener listener, Object extra) {
        return InterstitialAdHelper.createAd(placement, title, subtitle, listener, extra);
    }
}
