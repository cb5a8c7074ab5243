// Stand-in for the ad network's interstitial helpers (the ad network can't be had here): no
// interstitial can be had, so each request answers "no ad" at once and returns none.
package com.tormerio.keyboardutils.ads;

import net.vallara.ads.interstitialad.InterstitialAd;
import net.vallara.ads.interstitialad.InterstitialAdLoader;

public class InterstitialAdHelper {

    public interface OnAdResultListener {
        void onAdResult(boolean success);
    }

    public static void preload(String placement) {
    }

    public static void show(String placement, String title, String subtitle) {
    }

    /**
     * @param extra always null at the callers
     * @return null: there is no ad
     */
    public static InterstitialAd createAd(String placement, String title, String subtitle, OnAdResultListener listener, Object extra) {
        if (listener != null) {
            listener.onAdResult(false);
        }
        return null;
    }

    /**
     * @param extra always null at the callers
     * @return null: there is no ad to load
     */
    public static InterstitialAdLoader loadInterstitialAd(String placement, String title, String subtitle, OnAdResultListener listener, Object extra) {
        if (listener != null) {
            listener.onAdResult(false);
        }
        return null;
    }
}
