package com.tormerio.feature.common;

/**
 * Per-device switches for features that some devices or ROMs do not allow.
 */
public class DeviceCompat {

    /**
     * Whether the lock screen may be an overlay window on API 21. Off: Lollipop devices run the
     * lock screen through its service.
     */
    public static boolean overlayOnLollipop = false;

    /**
     * Whether the mobile-data switch must be left alone while Wi-Fi is on. Off: no device in this
     * build is known to need it.
     */
    public static boolean restrictMobileData = false;
}
