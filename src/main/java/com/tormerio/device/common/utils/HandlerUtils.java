package com.tormerio.device.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.Logger;

public class HandlerUtils {

    /**
     * The given handler, else one on the calling thread's looper, else one on the main looper.
     */
    public static Handler getValidHandler(Handler handler) {
        if (handler != null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static Handler getHandler(Handler handler) {
        return getValidHandler(handler);
    }

    public static Handler obtainHandler(Handler handler) {
        return getValidHandler(handler);
    }

    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    /** Starts the service; a start the system refuses (e.g. from the background) is logged. */
    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Logger.error("HandlerUtils", "startService failed: " + e);
        }
    }

    public static void stopService(Context context, Intent intent) {
        try {
            context.stopService(intent);
        } catch (RuntimeException e) {
            Logger.error("HandlerUtils", "stopService failed: " + e);
        }
    }

    public static void onTaskFinished() {
        Logger.debug("HandlerUtils", "task finished on " + Thread.currentThread().getName());
    }

    /** The switch as the caller gives it (root use is off unless a caller passes true). */
    public static boolean isEnabled(boolean enabled) {
        return enabled;
    }
}
