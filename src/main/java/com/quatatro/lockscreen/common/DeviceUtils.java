package com.quatatro.lockscreen.common;

import android.os.Build;

/**
 * Device differences the locker screens allow for.
 */
public class DeviceUtils {

    /**
     * Whether a full-screen locker screen should keep the status bar: below API 19 there are no
     * translucent bars, so hiding the status bar would shift the layout.
     */
    public static boolean shouldKeepStatusBar() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
