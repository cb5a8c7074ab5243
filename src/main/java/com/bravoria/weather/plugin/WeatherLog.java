/*
 * Sends debug log messages through the shared Logger under the LibWeather tag.
 */
package com.bravoria.weather.plugin;

import com.tormerio.commons.utils.Logger;

public class WeatherLog {
    private static final String TAG = "LibWeather";
    public static void log(String s) {
        Logger.log(TAG, "" + s);
    }
}
