// Stand-in for the ad network's express ad (the ad network can't be had here).
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

public abstract class ExpressAd extends BaseAd {

    public abstract View createAdView(Context context);
}
