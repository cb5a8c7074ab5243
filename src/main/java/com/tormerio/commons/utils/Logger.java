/*
 * Routes every alias to one of three workers: debug and info write only while isDebugging() holds,
 * while warn and error always write. The property is read again on each call, so changing it takes
 * effect at once. Overloads without a tag log under TAG.
 */
package com.tormerio.commons.utils;

import android.util.Log;

/**
 * The maker's debug logger over android.util.Log. Calls without a tag log under "Tormerio".
 * Debug output is on while the system property "tormerio.debug" is not "false".
 */
public class Logger {

    private static final String TAG = "Tormerio";

    public static boolean isDebugging() {
        // The constant is on the left of equals, so an unset property (null) gives true instead of
        // throwing; any value other than "false" also keeps debugging on.
        return !"false".equals(System.getProperty("tormerio.debug"));
    }

    public static boolean isDebugEnabled() {
        return isDebugging();
    }

    public static void d(String msg) {
        debug(TAG, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebugging()) {
            // String.valueOf turns a null msg into the text "null", so a null message is still
            // logged.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (isDebugging()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * There is no isDebugging() gate here or in error, so warnings and errors reach the log even
     * with debug output turned off.
     */
    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String msg) {
        error(TAG, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
