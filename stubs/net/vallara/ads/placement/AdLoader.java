// Stand-in for the ad network's per-placement ad loader (the ad network can't be had here): there
// is no ad to preload.
package net.vallara.ads.placement;

import android.content.Context;

public class AdLoader {

    private final String placementName;

    public AdLoader(String placementName) {
        this.placementName = placementName;
    }

    public void preload(Context context, int count) {
    }
}
