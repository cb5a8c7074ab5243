package com.bravoria.call.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppContext;

import java.util.Calendar;

/**
 * Counts an event per calendar day in a preferences file. When the first event of a new day comes,
 * the finished day's count is reported under the daily event name and counting starts again at 1.
 */
public class DailyEventCounter {

    public static void count(String prefsFile, String timestampKey, String countKey, String dailyEventName) {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(timestampKey, 0);
        int count = prefs.getInt(countKey, 0);
        if (last != 0 && isSameDay(last, now)) {
            count++;
        } else {
            if (count > 0) {
                EventLogger.logEvent(dailyEventName, "count", String.valueOf(count));
            }
            count = 1;
        }
        prefs.edit().putLong(timestampKey, now).putInt(countKey, count).apply();
    }

    private static boolean isSameDay(long a, long b) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(a);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
