// Stand-in for the ad network's ad view in the store lists (the ad network can't be had here).
package com.tormerio.keyboardutils.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }
}
