// Stand-in for the ad network's ad container in the home lists (the ad network can't be had
// here): it never holds an ad.
package com.tormerio.keyboardutils.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdContainerView extends FrameLayout {

    public AdContainerView(Context context) {
        super(context);
    }

    public void release() {
        removeAllViews();
    }
}
