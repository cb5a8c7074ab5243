// Stand-in for the ad network's native ad holder (the ad network can't be had here): no ad is
// ever loaded, so its callback is kept but never called.
package net.vallara.ads.base;

public class AdHolder extends BaseAd {

    public interface AdCallback {
        void onAdEvent(AdInstance instance);
    }

    private AdCallback adCallback;

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }

    public void release() {
        adCallback = null;
    }
}
