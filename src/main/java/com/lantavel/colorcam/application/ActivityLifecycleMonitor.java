/*
 * Tracks the app's live activities and its launcher badge through one set of lifecycle callbacks
 * that the Application registers. A static count rises on each activity creation and falls on each
 * destruction. When the count reaches zero, a task posted on the main-thread handler kills the
 * process after 60 seconds, and the next first activity removes that task. Resuming the main or
 * album screen clears the badge and arms an alarm that later sets it again through the nested
 * receiver.
 */
package com.lantavel.colorcam.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.tormerio.commons.config.HSConfig;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.album.activity.AlbumActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

class ActivityLifecycleMonitor {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Number of activities created but not yet destroyed; it is only changed from lifecycle
     * callbacks, which run on the main thread.
     */
    private static int activityCount = 0;
    private static android.app.Application.ActivityLifecycleCallbacks lifecycleCallbacks = new android.app.Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activityCount++;

            // Going from 0 to 1 means an activity came back before the delayed kill ran, so the
            // pending kill is withdrawn.
            if (activityCount == 1) {
                cancelPendingKill();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MainActivity || activity instanceof AlbumActivity) {
                ShortcutBadger.removeCount(activity.getApplicationContext());
                Intent i = new Intent(activity.getApplicationContext(), AddBadgeReceiver.class);
                // Request code 1 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every
                // resume, so AlarmManager.set replaces the earlier alarm instead of adding
                // another. The badge therefore returns only after the full delay passes with no
                // further resume of these screens.
                PendingIntent pi = PendingIntent.getBroadcast(activity.getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    try {
                        float delayInHours = HSConfig.getFloat(48.0f, new String[]{"Application", "Badge", "ShowBadgeDelayInHours"});
                        // Hours become milliseconds: with the 48.0f passed as first argument, 48 ×
                        // 60 × 60 × 1000 = 172,800,000 ms.
                        long delayInMillis = (long) (delayInHours * 60.0f * 60.0f * 1000.0f);
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMillis, pi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCount--;
            // When the last activity is gone the kill is scheduled, not run at once, which leaves
            // a window in which a new activity can cancel it.
            if (activityCount == 0) {
                scheduleKill();
            }
        }
    };

    /**
     * Target of the badge alarm; it sets the launcher badge count to 1.
     */
    public static class AddBadgeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ShortcutBadger.applyCount(context, 1);
        }
    }

    static void cancelPendingKill() {
        removeKillCallback();
    }

    static void scheduleKill() {
        postKillDelayed();
    }

    static void register(android.app.Application application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private static void removeKillCallback() {
        mainHandler.removeCallbacks(killTask);
    }

    /**
     * Waits 60,000 ms. Because the same Runnable instance is posted each time, removeKillCallback
     * can cancel it.
     */
    private static void postKillDelayed() {
        mainHandler.postDelayed(killTask, 60 * 1000L);
    }

    /**
     * Ends this process outright; it runs on the main thread through mainHandler.
     */
    private static Runnable killTask = () -> {
        try {
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
}
