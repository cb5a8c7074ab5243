// Stand-in for the ad network's debug log (the ad network can't be had here): writes to logcat.
package net.vallara.ads.common.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e("Ads", message);
    }
}
