// Stand-in for the ad network's adapter showing a native ad holder as an express ad (the ad
// network can't be had here): the holder has no content, so its view is empty.
package net.vallara.ads.expressad.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import net.vallara.ads.base.AdHolder;
import net.vallara.ads.base.ExpressAd;

public class HolderExpressAd extends ExpressAd {

    private final AdHolder holder;

    public HolderExpressAd(AdHolder holder) {
        this.holder = holder;
    }

    @Override
    public View createAdView(Context context) {
        return new FrameLayout(context);
    }
}
