// Stand-in for the ad network's interstitial ad (the ad network can't be had here): the helpers
// never hand one out, as no ad can be had.
package net.vallara.ads.interstitialad;

public class InterstitialAd {

    public void pause() {
    }

    public void cancel() {
    }

    public void release() {
    }
}
