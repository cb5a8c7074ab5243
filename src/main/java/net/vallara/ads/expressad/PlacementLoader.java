package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdHolder;
import net.vallara.ads.base.BaseAd;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.common.utils.AdError;
import net.vallara.ads.expressad.adapter.HolderExpressAd;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.BasePlacementLoader;

/**
 * The Class PlacementLoader.
 */
public class PlacementLoader extends BasePlacementLoader {

    /**
     * Instantiates a new placement loader.
     *
     * @param placementID
     *            The name of an ad placement.
     */
    public PlacementLoader(String placementID) {
        super(placementID);
    }

    @Override
    protected AdLoader getAdLoader() {
        // The loader is looked up from the manager's cache on first use only; later calls return
        // the same loader kept in the field.
        if (adLoader == null) {
            adLoader = ExpressAdManager.getInstance().getAdLoader(context, placementName);
        }
        return adLoader;
    }

    /**
     * The listener interface for receiving load events. An instance is passed
     * to {@link PlacementLoader#load(int, LoadListener)} and is notified when
     * the ads are loaded or loading fails.
     */
    public interface LoadListener {

        /**
         * On loaded.
         *
         * @param loader
         *            the loader
         * @param ads
         *            the ads
         */
        void onLoaded(PlacementLoader loader, List<ExpressAd> ads);

        /**
         * On error.
         *
         * @param loader
         *            the loader
         * @param error
         *            the error
         */
        void onError(PlacementLoader loader, AdError error);
    }

    /**
     * Load ads async.
     *
     * @param count
     *            Capacity of ads to load.
     * @param listener
     *            the listener
     */
    public void load(int count, final LoadListener listener) {
        // A null listener passes a null holder to loadAds rather than a wrapper, so no events
        // reach the caller.
        BasePlacementLoader.Listener holder = null;
        if (listener != null) {
            holder = new BasePlacementLoader.Listener() {

                @Override
                public void onAdsLoaded(BasePlacementLoader loader, List<BaseAd> ads) {
                    // Base ads are converted before the public callback; null entries in the list
                    // are dropped.
                    listener.onLoaded((PlacementLoader) loader, toExpressAds(ads));

                }

                @Override
                public void onError(BasePlacementLoader loader, AdError error) {
                    listener.onError((PlacementLoader) loader, error);

                }
            };
        }
        loadAds(count, holder);
    }

    /**
     * Builds a new list and leaves the input list unchanged; an empty input gives an empty list.
     */
    private static List<ExpressAd> toExpressAds(List<BaseAd> ads) {
        List<ExpressAd> expAds = new ArrayList<ExpressAd>();
        for (BaseAd ad : ads) {
            if (ad == null) {
                continue;
            }
            expAds.add(toExpressAd(ad));
        }

        return expAds;
    }

    /**
     * An express ad is returned as it is, an AdHolder is wrapped in HolderExpressAd, and any other
     * type or a null input gives null.
     */
    static ExpressAd toExpressAd(BaseAd ad) {
        if (ad == null) {
            return null;
        }
        if (ad instanceof ExpressAd) {
            return (ExpressAd) ad;
        }

        if (ad instanceof AdHolder) {
            return new HolderExpressAd(
                    (AdHolder) ad);
        }

        return null;
    }

}
