package com.tormerio.feature.common;

/**
 * Per-device behaviour of the system app chooser, read by the set-as-default-camera guide. Each
 * switch is on only for a device whose chooser works that way; on the stock chooser every switch
 * is off (two steps: pick this app, then tap "Always").
 */
public class DeviceQuirks {

    /** The device offers no way to set a default camera: the guide is not shown. */
    public static boolean defaultGuideBlocked = false;

    /** On API 22-24 the chooser only asks to select the app. */
    public static boolean selectLauncherOnApi22To24 = false;

    /** The chooser shows its "Always" step before the app list, per API level. */
    public static boolean reverseStepsOnApi19 = false;
    public static boolean reverseStepsOnApi21 = false;
    public static boolean reverseStepsOnApi22 = false;
    public static boolean reverseStepsOnLollipopMr1 = false;

    /** The chooser's steps depend on the app chosen last, per API range. */
    public static boolean lastChosenOnApi21Plus = false;
    public static boolean lastChosenOnApi22To23 = false;

    /** The lock screen may be an overlay window on API 21 (otherwise it runs through its service). */
    public static boolean overlayOnLollipop = false;

    /** The mobile-data switch must be left alone while Wi-Fi is on. */
    public static boolean restrictMobileData = false;
}
