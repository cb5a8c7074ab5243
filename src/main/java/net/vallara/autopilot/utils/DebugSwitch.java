package net.vallara.autopilot.utils;

import android.content.Context;
import android.util.Log;

/**
 * Autopilot's debug output. Nothing is written until debug is enabled; the options then choose
 * which of the three levels (debug, warn, error) are written.
 */
public class DebugSwitch {
    private static boolean debugEnabled;
    private static boolean debugLogEnabled = true;
    private static boolean warnLogEnabled = true;
    private static boolean errorLogEnabled = true;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setDebugOptions(Context context, boolean debugLog, boolean warnLog, boolean errorLog) {
        debugLogEnabled = debugLog;
        warnLogEnabled = warnLog;
        errorLogEnabled = errorLog;
    }

    public static void debug(String tag, String message) {
        if (debugEnabled && debugLogEnabled) {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (debugEnabled && warnLogEnabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (debugEnabled && errorLogEnabled) {
            Log.e(tag, message);
        }
    }
}
