/*
 * Process-wide static flags for the lock screen; active can be read back, while shown is only ever
 * written here.
 */
package com.welrovan;

public class LockScreenState {

    private static boolean active;
    private static boolean shown;

    public static void setActive(boolean active) {
        LockScreenState.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setShown(boolean shown) {
        LockScreenState.shown = shown;
    }

}
