/*
 * Debug-only log helpers for the billing code: a banner that stands out in logcat, and a stopwatch
 * that logs the time since the last mark and since startTiming. Timing state lives in static
 * fields shared by all callers, so a startTiming from one place resets the baseline that another
 * caller's logElapsedTime measures against. Each line names the calling file, method and line,
 * taken from a fresh stack trace.
 */
package com.tormerio.iap.support;

import android.util.Log;

import com.tormerio.commons.utils.Logger;

public class IapLog {

    /**
     * Captured once when the class loads.
     */
    public static boolean enabled = Logger.isDebugEnabled();
    public static String logTag = "LibIAP";

    static long startTimeNanos = System.nanoTime();
    static long lastTimeNanos = System.nanoTime();
    /**
     * Width the prefix in logElapsedTime is padded to, so the timing columns line up.
     */
    static int messageWidth = 130;
    static String lastFileName = "";

    public static void logBanner(String tag) {
        if (enabled) {
            try {
                // Index 1 is the frame of this method's caller, since index 0 is the method
                // itself.
                StackTraceElement element = (new Throwable()).getStackTrace()[1];
                lastFileName = element.getFileName();

                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                String logStr = String.format("-----========[%s][%s]%s[%s]==========----------------------------------",
                        lastFileName,
                        element.getMethodName(),
                        element.getLineNumber(),
                        tag
                );

                Log.d(logTag, logStr);
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
            } catch (Exception e) {
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, "-----==================----------------------------------");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
                Log.d(logTag, " ");
            }
        }
    }

    public static void startTiming(String tag) {
        // The timestamps are reset even when logging is off, so logElapsedTime still returns
        // correct totals.
        startTimeNanos = System.nanoTime();
        lastTimeNanos = startTimeNanos;
        if (enabled) {
            try {
                StackTraceElement element = (new Throwable()).getStackTrace()[1];
                lastFileName = element.getFileName();
                String logStr = String.format("----%s[%s]%s[%s]",
                        lastFileName,
                        element.getMethodName(),
                        element.getLineNumber(),
                        "StartTiming ===================== " + tag
                );
                Log.d(logTag, logStr);
            } catch (Exception e) {
                Log.d(logTag, String.format("--StartTiming..."));
            }
        }
    }

    public static float logElapsedTime(String tag) {
        // Nanoseconds become milliseconds, then are truncated to two decimals by scaling by 100
        // and casting to int. Example: 12,345,678 ns gives 12.345678 ms, then 1234.5678, then
        // 1234, then 12.34.
        float diffTime = (int) (((System.nanoTime() - lastTimeNanos) / 1000f / 1000f) * 100f) / 100f;
        // Reading the clock again here makes the next interval start at this call.
        lastTimeNanos = System.nanoTime();
        float totalTime = (int) (((lastTimeNanos - startTimeNanos) / 1000f / 1000f) * 100f) / 100f;
        if (enabled) {
            try {
                StackTraceElement element = (new Throwable()).getStackTrace()[1];
                lastFileName = element.getFileName();
                String logStrFormat = String.format("----%s[%s]%s[%s] ---------> ",
                        lastFileName,
                        element.getMethodName(),
                        element.getLineNumber(),
                        tag
                );

                String logStr = String.format("%-" + messageWidth + "s in %-10s ms,  total: %-10s ms",
                        logStrFormat,
                        diffTime,
                        totalTime
                );
                Log.d(logTag, logStr);
            } catch (Exception e) {
                Log.d(logTag, String.format("-- in %-10s ms,  total: %-10s ms",
                        diffTime,
                        totalTime
                ));
            }
        }
        // The total is returned whether or not logging is enabled.
        return totalTime;
    }

}
