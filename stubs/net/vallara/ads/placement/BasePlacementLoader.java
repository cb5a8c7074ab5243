// Stand-in for the ad network's placement loader base (the ad network can't be had here): every
// load answers with an error, as no ad can be had.
package net.vallara.ads.placement;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.BaseAd;
import net.vallara.ads.common.utils.AdError;
import net.vallara.ads.common.utils.AppContextHolder;

public abstract class BasePlacementLoader {

    public interface Listener {
        void onAdsLoaded(BasePlacementLoader loader, List<BaseAd> ads);

        void onError(BasePlacementLoader loader, AdError error);
    }

    protected AdLoader adLoader;
    protected Context context;
    protected String placementName;

    public BasePlacementLoader(String placementName) {
        this.placementName = placementName;
        this.context = AppContextHolder.getContext();
    }

    protected abstract AdLoader getAdLoader();

    public void loadAds(int count, Listener listener) {
        if (listener == null) {
            return;
        }
        if (getAdLoader() == null) {
            listener.onError(this, new AdError(2, "Placement not activated: " + placementName));
        } else {
            listener.onError(this, new AdError(1, "No fill for " + placementName));
        }
    }
}
