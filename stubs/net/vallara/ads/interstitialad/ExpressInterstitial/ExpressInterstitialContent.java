// Stand-in for the ad network's express interstitial content (the ad network can't be had here).
package net.vallara.ads.interstitialad.ExpressInterstitial;

import net.vallara.ads.base.ExpressAd;

public class ExpressInterstitialContent {

    private final ExpressAd ad;

    public ExpressInterstitialContent(ExpressAd ad) {
        this.ad = ad;
    }

    public ExpressAd getAd() {
        return ad;
    }
}
