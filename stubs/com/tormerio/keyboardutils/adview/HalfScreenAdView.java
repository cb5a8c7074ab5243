// Stand-in for the ad network's half-screen ad view (the ad network can't be had here): a native
// ad view that never shows an ad.
package com.tormerio.keyboardutils.adview;

import android.content.Context;

import com.tormerio.keyboardutils.ads.NativeAdView;

public class HalfScreenAdView extends NativeAdView {

    public HalfScreenAdView(Context context) {
        super(context);
    }

    public boolean isAdShowing() {
        return false;
    }
}
