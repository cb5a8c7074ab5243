package com.bravoria.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time labels for message rows: the clock time for a message from today, the date otherwise.
 */
public class TimeUtils {

    public static String formatTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        DateFormat format = today ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(new Date(time));
    }
}
