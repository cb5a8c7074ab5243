/*
 * Posts each task to a handler bound to the main looper, so tasks run later on the main thread in
 * the order they were posted.
 */
package com.tormerio.feature.common;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread. */
public class ThreadHelper {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }
}
