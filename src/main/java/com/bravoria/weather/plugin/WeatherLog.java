package com.bravoria.weather.plugin;

import net.vallara.common.utils.DebugLog;

public class WeatherLog {
    private static final String TAG = "LibWeather";
    public static void log(String s) {
        // Concatenating with an empty string turns a null message into "null".
        DebugLog.log(TAG, "" + s);
    }
}
