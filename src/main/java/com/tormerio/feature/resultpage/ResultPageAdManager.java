/*
 * Loads one ad for the result page through a single lazily created shared instance and holds it
 * until it is released. loadAd reads the placement name from the locker config and does nothing
 * when that name is empty. On success the first returned ad is stored and passed to the listener;
 * on failure the error is only logged. getLoadedAd returns the stored ad, and release frees it and
 * clears the field.
 */
package com.tormerio.feature.resultpage;

import android.text.TextUtils;

import com.quatatro.lockscreen.LockerConfig;

import java.util.List;

import net.vallara.ads.base.AdHolder;

public class ResultPageAdManager {

    private static final String TAG = ResultPageAdManager.class.getSimpleName();

    public interface ResultPageAdListener {
        void onAdLoaded(AdHolder adHolder);
    }

    /**
     * Being volatile lets the double-checked lock in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile ResultPageAdManager instance = null;

    private ResultPageAdListener listener;
    private AdHolder loadedAd = null;

    private ResultPageAdManager() {
    }

    public static ResultPageAdManager getInstance() {

        if (instance == null) {
            synchronized (ResultPageAdManager.class) {
                if (instance == null) {
                    instance = new ResultPageAdManager();
                }
            }
        }
        return instance;
    }

    public void setListener(ResultPageAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String adName = LockerConfig.getResultPageAdPlacement();
        if (!TextUtils.isEmpty(adName)) {
            net.vallara.ads.b.b.a(adName).a(1, new net.vallara.ads.b.a_2.a_3() {
                @Override
                public void a(net.vallara.ads.b.a_2 loader, List<AdHolder> list) {
                    // An empty list sets loadedAd to null, and the listener is then not called.
                    loadedAd = list.isEmpty() ? null : list.get(0);
                    if (loadedAd != null && listener != null) {
                        listener.onAdLoaded(loadedAd);
                    }
                }

                @Override
                public void a(net.vallara.ads.b.a_2 loader, net.vallara.ads.common.utils.AdError error) {
                    if (error != null) {
                        com.tormerio.commons.utils.Logger.debug(TAG, "result page load ad failed, error = " + error);
                    }
                }
            });
        }
    }

    public AdHolder getLoadedAd() {
        return loadedAd;
    }

    public void release() {
        if (loadedAd != null) {
            loadedAd.release();
            loadedAd = null;
        }
    }
}
