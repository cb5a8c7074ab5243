/*
 * In init, registers a session-end observer that runs showBoostNotificationIfNeeded. That check
 * passes three gates in order: the user's switch, a minimum time since the last notification, and
 * a minimum memory use. Only after all three does it post a notification that opens
 * BoostPlusActivity and record the time. The interval and the memory share come from HSConfig,
 * with defaults of 24 hours and 70 percent.
 */
package com.tormerio.feature.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tormerio.app.framework.ActivityLifecycleTracker;
import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.feature.boost.plus.BoostPlusActivity;

/**
 * The boost notification: when the user leaves the app (session end) with the memory filled above
 * the configured share, and the last one is old enough, a notification offers the memory boost.
 * The settings switch (NotificationFeatureSettings) turns it off.
 */
public class NotificationFeatureManager {

    /**
     * Serves both as the notification's id and as the PendingIntent request code. A new
     * notification therefore replaces the old one, and FLAG_UPDATE_CURRENT updates its intent.
     */
    static final int NOTIFICATION_ID = 0x6b01;
    private static final String CHANNEL_ID = "notification_feature";
    private static final String PREF_LAST_SHOW_TIME = "notification_feature_boost_last_show_time";

    public static void init() {
        NotificationCenter.addObserver(ActivityLifecycleTracker.SESSION_END, (name, data) -> showBoostNotificationIfNeeded());
    }

    static void showBoostNotificationIfNeeded() {
        Context context = AppContext.getContext();
        if (!NotificationFeatureSettings.isBoostDoneEnabled()) {
            return;
        }
        // Converts config hours to milliseconds. The default 24 gives 24 × 3,600,000 = 86,400,000
        // ms; a fractional value such as 0.5 gives 1,800,000.
        long intervalMillis = (long) (HSConfig.getFloat(24f, "Application", "NotificationFeature", "Boost", "IntervalHours") * 3600000L);
        long lastShowTime = Preferences.getDefault().getLong(PREF_LAST_SHOW_TIME, 0);
        // The stored time defaults to 0, so before any notification has been shown the gap is
        // measured from the epoch.
        if (System.currentTimeMillis() - lastShowTime < intervalMillis) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Used share of RAM as a whole percent, rounded down. For example, 4,000 MB total with
        // 1,000 MB available gives 3,000 × 100 / 4,000 = 75, which passes the default 70. A total
        // of 0 or less gives 0.
        int usedPercent = memoryInfo.totalMem <= 0 ? 0 : (int) ((memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem);
        if (usedPercent < HSConfig.getInteger(70, "Application", "NotificationFeature", "Boost", "MemoryPercent")) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating a channel with an existing
        // id does not add a second one, so it is done before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_feature_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, BoostPlusActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(R.string.notification_feature_boost_title, usedPercent))
                .setContentText(context.getString(R.string.notification_feature_boost_text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
        // The time is stored only after posting, so a check stopped at an earlier gate does not
        // restart the interval.
        Preferences.getDefault().putLong(PREF_LAST_SHOW_TIME, System.currentTimeMillis());
    }
}
