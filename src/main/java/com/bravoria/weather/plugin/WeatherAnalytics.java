/*
 * Sends weather screen, query, location and notification usage events to analytics, and writes
 * many of them to the debug log. All methods are static. The screen display timer keeps its state
 * in two static fields. Notification display time is kept in the default shared preferences under
 * NotificationShowTime: it is written on push and cleared on click or cancel.
 */
package com.bravoria.weather.plugin;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeatherAnalytics {
    /**
     * Wall-clock time of the last startDisplayTimer call; each stop adds the time since then to
     * totalDisplayMillis.
     */
    private static long displayResumeTime;
    private static long totalDisplayMillis;

    public static void startDisplayTimer() {
        displayResumeTime = System.currentTimeMillis();
    }

    public static void stopDisplayTimer() {
        // Adds up across several start/stop pairs, e.g. two 30 s visits give 60000 ms.
        totalDisplayMillis += System.currentTimeMillis() - displayResumeTime;
    }

    /**
     * Reports whole seconds (59999 ms gives "59s") and then resets the total, so each report
     * covers only the time since the previous one.
     */
    public static void reportDisplayTime() {
        WeatherLog.log("Weather_Info_DisplayTime : " + (totalDisplayMillis / 1000) + "s");
        Map<String, String> info = new HashMap<>();
        info.put("DisplayTime", (totalDisplayMillis / 1000) + "s");
        totalDisplayMillis = 0;
        net.vallara.common.analytics.Analytics.logEvent("WeatherInfoEvent", info);

    }

    public static void reportCancelPosition(String name) {
        WeatherLog.log("Weather_Info_CancelPosition : " + name);
        Map<String, String> info = new HashMap<>();
        info.put("CancelPosition", name);
        net.vallara.common.analytics.Analytics.logEvent("WeatherInfoEvent", info);
    }

    public static void reportQueryStart() {
        net.vallara.common.analytics.Analytics.logEvent("Weather_Query", "Behavior", "Start");
    }

    public static void reportQuerySuccess(long timeUsage) {
        WeatherLog.log("Weather_Query_Success");
        net.vallara.common.analytics.Analytics.logEvent("Weather_Query", "Behavior", "Success");
    }

    public static void reportQueryFail(String reason, long timeUsage) {
        net.vallara.common.analytics.Analytics.logEvent("Weather_Query", "Behavior", "Fail_" + reason);
    }

    static void reportLocationFailed(String reason) {
        net.vallara.common.analytics.Analytics.logEvent("Weather_LocationFailed", "Failed", reason);
    }

    // Notification

    public static void reportNotificationPush(Context context) {
        // Stores the show time only when none is stored. Repeated pushes before a click or cancel
        // keep the first push time, and display time is measured from it.
        net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationEvent", "PushCount", "1");
        reportNotificationTime(context, "Push");
        long showTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("NotificationShowTime", 0);
        if(showTime == 0) {
            long currentTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NotificationShowTime", currentTime).apply();
        }

    }

    public static void reportNotificationClick(Context context) {
        net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationEvent", "ClickCount", "1");
        reportNotificationTime(context, "Click");

        long showTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("NotificationShowTime", 0);
        // 0 means no push is pending. After reporting, the value is reset to 0, so a second click
        // reports no display time.
        if (showTime != 0) {
            long displayTime = (System.currentTimeMillis() - showTime) / 1000;
            WeatherLog.log("Weather_Notification_DisplayTimeByClick : " + displayTime + "s");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NotificationShowTime", 0).apply();
            Map<String, String> info = new HashMap<>();
            info.put("DisplayTimeByClick", displayTime + "s");
            net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationDisplay", info);
        }
    }

    public static void reportNotificationCancel(Context context) {
        // Same display-time logic as a click, reported under DisplayTimeByCancel; the cancel count
        // is sent even when no push was recorded.
        long showTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("NotificationShowTime", 0);
        if (showTime != 0) {
            long displayTime = (System.currentTimeMillis() - showTime) / 1000;
            Map<String, String> info = new HashMap<>();
            WeatherLog.log("Weather_Notification_DisplayTimeByCancel : " + displayTime + "s");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NotificationShowTime", 0).apply();
            info.put("DisplayTimeByCancel", displayTime + "s");
            net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationDisplay", info);
        }
        WeatherLog.log("Weather_Notification_Cancelled");
        net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationEvent", "Cancelled", "1");
    }

    /**
     * Puts the current time into a half-hour slot in 24-hour form: 14:45 gives "14:30-15:00", 9:10
     * gives "9:00-9:30", and 23:40 gives "23:30-24:00".
     */
    private static void reportNotificationTime(Context context, String type) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        Map<String, String> info = new HashMap<>();
        if (minute >= 30) {
            WeatherLog.log(type + "Time" + " - " + hour + ":30" + "-" + (hour + 1) + ":00");
            // The post-increment writes the start hour first, then bumps it for the end hour.
            info.put(type + "Time", hour++ + ":30" + "-" + hour + ":00");
        } else {
            WeatherLog.log(type + "Time" + " - " + hour + ":00" + "-" + hour + ":30");
            info.put(type + "Time", hour + ":00" + "-" + hour + ":30");
        }
        net.vallara.common.analytics.Analytics.logEvent("WeatherNotificationEvent", info);

    }

    public static void reportForecastClick(int day, String description) {
        WeatherLog.log("Forecast" + day + "Clicked - " + description);
        Map<String, String> info = new HashMap<>();
        info.put("Forecast" + day + "Clicked", description);
        net.vallara.common.analytics.Analytics.logEvent("WeatherForecastEvent", info);
    }

    public static void reportElementClick(String name) {
        WeatherLog.log("WeatherElementClicked - " + name);
        net.vallara.common.analytics.Analytics.logEvent("WeatherElementEvent", "ElementName", name);
    }
}
