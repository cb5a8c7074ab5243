/*
 * Keeps one process-wide manager that tracks activated express ad placements in an AdLoaderCache
 * and hands out their loaders. init stores the application context that cacheConfig later uses to
 * resolve custom UI URLs, so it must run first; activatePlacements calls init itself through
 * AppContextHolder. After init, both a configuration change and a local country-code broadcast
 * call cacheManager.refresh.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.vallara.ads.base.config.AdConfigManager;
import net.vallara.ads.common.utils.AppContextHolder;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.expressad.customui.CustomUiCache;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.goldeneye.config.ConfigChangeListener;

/**
 * The Class ExpressAdManager.
 */
public class ExpressAdManager {
    /**
     * the singleton instance of ExpressAdManager.
     */
    private static ExpressAdManager instance = null;

    private boolean initialized = false;

    private AdLoaderCache cacheManager = new AdLoaderCache();

    private Context context;

    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    /**
     * constructor.
     */
    private ExpressAdManager() {
    }

    /**
     * get the ExpressAdManager instance.
     *
     * @return return the instance.
     */
    public synchronized static ExpressAdManager getInstance() {
        // The class lock of this synchronized static method guards lazy creation, so concurrent
        // first calls still yield a single instance.
        if (null == instance) {
            instance = new ExpressAdManager();
        }
        return instance;
    }

    /**
     * initialization the ExpressAdManager.
     */
    public synchronized void init(Application app) {
        // Repeated calls return here, so the config listener and the receiver are registered only
        // once per process.
        if (this.initialized) {
            return;
        }
        Logger.debug("AcbAdsInit", "AcbExpressAdManager  init");
        this.initialized = true;
        // This application context is what cacheConfig later passes to resolveUrl.
        this.context = app.getApplicationContext();
        CustomUiCache.getInstance().init(context);

        AdConfigManager.addConfigChangeListener(new ConfigChangeListener() {

            @Override
            public void onConfigChanged() {
                cacheManager.refresh();

            }
        });

        IntentFilter countryCodeChangedFilter = new IntentFilter();
        countryCodeChangedFilter
                .addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
        receiver = new CountryCodeReceiver();
        // Registered with LocalBroadcastManager, the receiver sees only the country-code action
        // broadcast within this process.
        LocalBroadcastManager.getInstance(app.getApplicationContext()).registerReceiver(receiver, countryCodeChangedFilter);
        Logger.debug("AcbAdsInit", "AcbExpressAdManager  init  end ");

    }

    /**
     * Active placements.
     *
     * @param placements
     *            the placements
     */
    public void activatePlacements(String... placements) {
        Logger.debug("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess ");
        // The init guard makes this call a no-op once init has run, so activation also works
        // without an explicit earlier init.
        getInstance().init(AppContextHolder.getApplication());
        if (null != placements && placements.length > 0) {
            cacheManager.addPlacements(placements);
            // The same array goes both into the loader cache and into AdConfigManager under
            // "CONFIG_PLACEMENTS"; a null or empty argument changes neither.
            AdConfigManager.putConfig(
                    "CONFIG_PLACEMENTS", (Object) placements);

        }
        Logger.debug("AcbAdsInit", "AcbExpressAdManager  activePlacementInProcess  end");
    }

    /**
     * Request ads.
     *
     * @param num
     *            the num
     * @param placementID
     *            the name of an ad placement.
     */
    public static void requestAds(int num, String placementID) {
        // A zero or negative count, or an empty placement name, is logged and ignored.
        if (num <= 0 || 0 == placementID.length()) {
            Logger.error("Parameter is not legal");
            return;
        }
        AdLoader adLoader = getInstance().getAdLoader(
                AppContextHolder.getContext(), placementID);
        if (null == adLoader) {
            return;
        }
        // Nothing is preloaded when the cache returns no loader for the placement.
        adLoader.preload(AppContextHolder.getContext(), num);
    }

    /**
     * Gets the ad loader for placementID.
     *
     * @param context
     *            the context
     * @param placementID
     *            The name of an ad placement.
     * @return the ad loader for placementID
     */
    AdLoader getAdLoader(Context context, String placementID) {
        return cacheManager.getAdLoader(context, placementID);
    }

    protected void cacheConfig(PlacementConfig config) {
        if (config != null) {
            // The cast requires each config passed in to be an ExpressAdConfig; the URL resolved
            // for the stored context is cached under the placement name.
            String imageDemoUrl = ((ExpressAdConfig) config).getCustomUi().resolveUrl(context);
            CustomUiCache.getInstance().put(config.getPlacementName(), new CustomUiCache.Entry(imageDemoUrl));
        }
    }

    private CountryCodeReceiver receiver;

    /**
     * Refreshes the cached ad loaders when the country code changes.
     */
    class CountryCodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A country-code change refreshes the cached loaders just as a configuration change
            // does.
            cacheManager.refresh();

        }

    }

}
