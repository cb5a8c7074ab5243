/*
 * Schedules one alarm that starts the weather notification service at the next configured time of
 * day, and sets up the ad placement, location and config-change handling at startup. init loads
 * the saved location, reads the placement name, builds the sorted list of "HH:MM" times and, if
 * notifications are on, schedules the next alarm. The times list is shared: loadNotificationTimes
 * rebuilds it from preferences or remote config, and scheduleNextNotification reads it. A config
 * change reloads the list but does not schedule anything. Each scheduleNextNotification call sets
 * one one-shot alarm, and the following time is set only by a later call.
 */
package com.bravoria.weather.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.expressad.ExpressAdManager;
import com.tormerio.commons.utils.Logger;

public class NotificationScheduler {
    private static volatile NotificationScheduler instance;
    private com.tormerio.commons.notification.NotificationObserver configListener;
    /**
     * Times as "HH:MM" strings, kept sorted as strings; scheduling takes the first entry as the
     * earliest time of day.
     */
    private List<String> times = new ArrayList<>();
    /**
     * Read once in init from the device setting; decides which Calendar fields
     * scheduleNextNotification reads and writes.
     */
    private boolean is24Hour;
    private int style;
    private String placementName;

    private NotificationScheduler(){}

    /**
     * Defaults to true, so notifications count as on until the preference is written as false.
     */
    public boolean isNotificationOpened(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("weather_notification_opened", true);
    }

    /**
     * Order matters: the stored location is loaded before anything reads it, and the times are
     * loaded before the first schedule. In debug builds an empty placementName throws here instead
     * of continuing.
     */
    public void init(final Application application, int style) {

        WeatherLocation.getInstance().loadLocation(application);
        this.is24Hour = DateFormat.is24HourFormat(application);
        this.style = style;
        placementName = com.tormerio.commons.config.HSConfig.getString("", new String[]{"libWeather", "placementName"});
        if (Logger.isDebugging() && TextUtils.isEmpty(placementName)) {
            throw new RuntimeException("placementName is null");
        }

        net.vallara.VallaRaSdk.getInstance().init(application);
        ExpressAdManager.getInstance().activatePlacements(placementName);

        loadNotificationTimes(application);

        WeatherLocation.getInstance().requestLocation(application);

        // On each remote config change the time list is rebuilt; an alarm already set keeps its
        // time until scheduleNextNotification runs again.
        instance.configListener = new com.tormerio.commons.notification.NotificationObserver() {
            @Override
            public void onReceive(String configValueKey, com.tormerio.commons.data.DataBundle oldValue) {
                WeatherLog.log("config changed");
                loadNotificationTimes(application);
            }
        };
        com.tormerio.commons.notification.NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", instance.configListener);

        if (isNotificationOpened(application)) {
            scheduleNextNotification(application);
        }
    }

    /**
     * Times saved in preferences win over remote config, and the config list is used only when the
     * saved set is empty. If both are empty, the defaults 08:00 and 20:00 apply. The list is
     * cleared before each refill, so repeated calls do not add duplicates.
     */
    private void loadNotificationTimes(Context context) {

        Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("weather_notification_times", new HashSet<String>());

        if (set.size() == 0) {

            times.clear();
            List<String> temp = com.tormerio.commons.config.HSConfig.getList("libWeather", "notificationTime");
            String time;

            Collections.sort(temp);
            for (int i = 0; i < temp.size(); i++) {
                time = temp.get(i);
                // Format checks run only in debug builds, where a bad entry throws. In release the
                // entry is added as is and is parsed only when scheduling, where the exception is
                // caught and logged.
                if (Logger.isDebugging()) {
                    validateTime(time);
                }
                times.add(time);
            }
        } else {
            times.clear();
            times.addAll(set);
        }

        if (times.size() == 0) {
            times.add("08:00");
            times.add("20:00");
        }

        // This is a string sort: "08:00" comes before "20:00" because both use two-digit hours.
        Collections.sort(times);
    }

    public static NotificationScheduler getInstance() {
        if (instance == null) {
            synchronized (NotificationScheduler.class) {
                if (instance == null) {
                    instance = new NotificationScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * Throws if time is empty, does not split into exactly two parts on ':', or has a part that is
     * not an integer. The parsed values are discarded and not range-checked.
     */
    private void validateTime(String time) {
        if (TextUtils.isEmpty(time)) {
            throw new RuntimeException("hsconfig: time is empty!");
        }
        String[] str = time.split(":");
        if (str.length != 2) {
            throw new RuntimeException("hsconfig: time format error!");
        }
        Integer.valueOf(str[0]);
        Integer.valueOf(str[1]);

    }

    String getPlacementName() {
        return placementName;
    }

    /**
     * Walks the sorted times and picks the first one later than now today; if none is later, it
     * takes the first time tomorrow. With 08:00 and 20:00, at 14:30 the alarm is set for 20:00
     * today, and at 21:00 for 08:00 tomorrow. A time equal to the current minute counts as passed.
     * Any parse error lands in the catch and no alarm is set.
     */
    void scheduleNextNotification(Context context) {
        if (times == null || times.size() == 0) {
            WeatherLog.log("no valid times");
            return;
        }

        try {

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AcbWeatherNotificationService.class);
            intent.setAction("com.bravoria.weather.services.PollingService.QUERY_WEATHER");
            intent.setPackage(context.getPackageName());
            // Request code 0 and the same action give an equal PendingIntent each time, so a new
            // set() replaces the alarm from an earlier call instead of adding another.
            PendingIntent piQueryWeather = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean find = false;
            int hour = -1;
            int minute = -1;

            Calendar now = Calendar.getInstance();
            long currentTime = now.getTimeInMillis();
            String currentTimeStr = SimpleDateFormat.getDateTimeInstance().format(currentTime);
            String[] str;
            int nHour;
            for (String time : times) {
                str = time.split(":");
                hour = Integer.valueOf(str[0]);
                // A time with no colon, such as "9", means minute 0.
                if (str.length > 1) {
                    minute = Integer.valueOf(str[1]);
                } else {
                    minute = 0;
                }
                if (is24Hour) {
                    nHour = now.get(Calendar.HOUR_OF_DAY);
                    int nMinute = now.get(Calendar.MINUTE);
                    if (nHour < hour) {
                        find = true;
                        break;
                    }
                    if (nHour == hour && nMinute < minute) {
                        find = true;
                        break;
                    }
                } else {
                    // Calendar.HOUR runs 0-11 within each half of the day, so this rebuilds a 0-23
                    // hour to compare with the configured times: 3 PM gives 3+12=15.
                    nHour = now.get(Calendar.HOUR);
                    int amPm = now.get(Calendar.AM_PM);
                    if (amPm == Calendar.PM) {
                        nHour += 12;
                    }
                    if (amPm == Calendar.AM && nHour == 12) {
                        nHour = 0;
                    }
                    int nMinute = now.get(Calendar.MINUTE);
                    if (nHour < hour) {
                        find = true;
                        break;
                    }
                    if (nHour == hour && nMinute < minute) {
                        find = true;
                        break;
                    }
                }
            }

            if (find) {
                // Keeps today's date; only the time fields are changed below.
                now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DATE));
            } else {
                str = times.iterator().next().split(":");
                hour = Integer.valueOf(str[0]);
                if (str.length > 1) {
                    minute = Integer.valueOf(str[1]);
                } else {
                    minute = 0;
                }
                // A day of 31 plus 1 still works, because the lenient Calendar rolls it over to
                // the first of the next month.
                now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DATE) + 1);
            }

            if (is24Hour) {
                now.set(Calendar.HOUR_OF_DAY, hour);
            } else {
                // Converts the 24-hour config value back to half-day form: 20 becomes PM 8, and 8
                // stays AM 8.
                if (hour > 12) {
                    now.set(Calendar.AM_PM, Calendar.PM);
                    hour = hour - 12;
                    now.set(Calendar.HOUR, hour);
                } else if (hour == 12) {
                    // noon is hour 0 of the PM half-day
                    now.set(Calendar.AM_PM, Calendar.PM);
                    now.set(Calendar.HOUR, 0);
                } else {
                    now.set(Calendar.AM_PM, Calendar.AM);
                    now.set(Calendar.HOUR, hour);
                }
            }
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);

            String nextTime = SimpleDateFormat.getDateTimeInstance().format(now.getTime());

            StringBuilder orderTimes = new StringBuilder();
            for (String time : times) {
                orderTimes.append(time).append("|");
            }

            // Logs the clock mode, the current and chosen times, and the ordered list joined with
            // '|', e.g. "08:00|20:00|".
            net.vallara.common.analytics.Analytics.logEvent("NotificationTimeCheck",
                    is24Hour ? "24" : "12",
                    currentTimeStr + " - " + nextTime + " (" + orderTimes + ")");

            WeatherLog.log((now.getTimeInMillis() - currentTime) / 1000 + "s 后发送天气通知");

            // An RTC alarm does not wake a sleeping device; it is delivered the next time the
            // device wakes.
            alarmMgr.set(AlarmManager.RTC, now.getTimeInMillis(), piQueryWeather);

        } catch (Exception e) {
            WeatherLog.log("time format error!");
        }
    }

    public static void startWeatherActivity(Context context) {
        startWeatherActivity(context, true);
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; from an
     * Activity context, it starts in the caller's task.
     */
    public static void startWeatherActivity(Context context, boolean showOnLockScreen) {
        Intent i = new Intent(context, AcbWeatherActivity.class);
        i.putExtra("showOnLocked", showOnLockScreen);
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    int getStyle() {
        return style;
    }
}
