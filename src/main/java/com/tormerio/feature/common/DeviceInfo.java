package com.tormerio.feature.common;

import android.os.Build;

/**
 * Facts about the device's system.
 */
public class DeviceInfo {

    /**
     * The major number of the Android release, e.g. 10 for "10" or 8 for "8.1.0"; 0 when the
     * release name does not start with a number.
     */
    public static int getVersionCode() {
        String release = Build.VERSION.RELEASE;
        int code = 0;
        for (int i = 0; release != null && i < release.length() && Character.isDigit(release.charAt(i)); i++) {
            code = code * 10 + (release.charAt(i) - '0');
        }
        return code;
    }
}
