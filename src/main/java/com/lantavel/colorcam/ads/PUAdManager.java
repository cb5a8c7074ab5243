/*
 * Shows an interstitial ad for one placement when the user unlocks the device, within limits read
 * from the Application/PUAd config. A single instance registers a receiver for
 * ACTION_USER_PRESENT, which calls showAdIfAllowed; that method checks the enabled flag, the
 * number shown today and the hours since the last show, both kept in the "PUAd" preferences,
 * before loading the ad. The limits are reloaded whenever the config-changed notification fires.
 */
package com.lantavel.colorcam.ads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.ads.AdLoader;
import net.vallara.ads.interstitialad.InterstitialAd;

public class PUAdManager {
    @SuppressLint("StaticFieldLeak")
    private static volatile PUAdManager instance;

    private Context context;
    private String placementName;
    private boolean enabled;
    private float minIntervalByHour;
    private float maxCountPerDay;
    private float timeoutSeconds;

    private PUAdManager(Context context, String placementName) {
        Logger.debug("PUAd", "PUAdManager()");
        if (context == null || TextUtils.isEmpty(placementName)) {
            return;
        }

        // The application context is kept so the static instance holds no activity.
        this.context = context.getApplicationContext();
        this.placementName = placementName;

        loadConfig();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(receiver, filter);

        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED",
                (s, o) -> loadConfig());
    }

    /**
     * Double-checked locking on the volatile field creates one instance; later calls return it and
     * ignore their arguments, so the first caller's placement stays in use.
     */
    public static PUAdManager getInstance(Context context, String placementName) {
        if (instance == null) {
            synchronized (PUAdManager.class) {
                if (instance == null) {
                    instance = new PUAdManager(context, placementName);
                }
            }
        }
        return instance;
    }

    /**
     * Defaults when a key is absent are disabled, a 0-hour interval, 0 per day and a 20-second
     * timeout; with the 0 daily cap the count check below always blocks, so nothing shows until a
     * positive cap is configured.
     */
    private void loadConfig() {
        enabled = HSConfig.getBoolean(false, "Application", "PUAd", "Enabled");
        minIntervalByHour = HSConfig.getFloat(0, "Application", "PUAd", "MinIntervalByHour");
        maxCountPerDay = HSConfig.getFloat(0, "Application", "PUAd", "MaxCountPerDay");
        timeoutSeconds = HSConfig.getFloat(20, "Application", "PUAd", "TimeoutSeconds");
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("PUAd", "onReceive() " + "intent.getAction() = " + intent.getAction());
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                showAdIfAllowed();
            }
        }
    };

    public void showAdIfAllowed() {
        if (!enabled) {
            Logger.debug("PUAd", "is not enabled.");
        }
        else {
            long lastShowTime = getLastShowTime();
            int showCountToday = getShowCountToday();

            // The int count is compared against a float cap; for a cap of 3, counts 0 to 2 pass
            // and 3 stops further shows today.
            if (showCountToday >= maxCountPerDay) {
                Logger.debug("PUAd", "maxCountPerDay reached.");
            }
            else if (System.currentTimeMillis() - lastShowTime <= minIntervalByHour * DateUtils.HOUR_IN_MILLIS) {
                Logger.debug("PUAd", "minIntervalByHour not reached.");
            }
            else { // 可以显示
                Logger.debug("PUAd", "showAd()");

                final Handler handler = new Handler();

                InterstitialAd intersAd = AdLoader.loadInterstitial(placementName, null, null, true, (successful) -> {
                    if (successful) {
                        // count against the previous show day before the show time moves to today
                        increaseShowCountToday();
                        Preferences.get(context, "PUAd").putLong("PUAdLastShowTime", System.currentTimeMillis());
                        saveLastShowTime(System.currentTimeMillis());
                    }
                }, null);

                if (timeoutSeconds > 0) {
                    // Runs after timeoutSeconds, 20 seconds by default, whether or not the ad has
                    // loaded or shown, and calls cancel on it.
                    handler.postDelayed(() -> {
                        Logger.debug("PUAd", "showAd(), timeout");
                        if (intersAd != null) {
                            intersAd.cancel();
                        }
                    }, (long) (timeoutSeconds * 1000));
                }
            }
        }
    }

    private long getLastShowTime() {
        return Preferences.get(context, "PUAd").getLong("PUAdLastShowTime", 0);
    }

    private void saveLastShowTime(long time) {
        Preferences.get(context, "PUAd").putLong("PUAdLastShowTime", time);
    }

    private int getShowCountToday() {
        // A stored count only holds for the day of the last show; once that time is not today the
        // count reads 0, which resets the daily limit without a separate reset step.
        return DateUtils.isToday(getLastShowTime())  ?
               Preferences.get(context, "PUAd").getInt("PUAdShowCountToday", 0)     :
               0;
    }

    private void increaseShowCountToday() {
        int count = getShowCountToday();
        Preferences.get(context, "PUAd").putInt("PUAdShowCountToday", ++count);
    }
}
