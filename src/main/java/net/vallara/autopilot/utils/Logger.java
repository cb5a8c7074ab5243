package net.vallara.autopilot.utils;

import android.content.Context;
import android.util.Log;

/**
 * Autopilot's log, written to the Android log under the tag "Autopilot".
 */
public class Logger {
    private static final String TAG = "Autopilot";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The context may be null (EventLogger has none before Autopilot.initialize).
     */
    public static void logError(Context context, String message) {
        Log.e(TAG, message);
    }
}
