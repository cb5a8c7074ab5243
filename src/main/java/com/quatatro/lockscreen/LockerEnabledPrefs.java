package com.quatatro.lockscreen;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;

/**
 * The locker's on/off switch, kept in the locker's preferences file. The lock screen reads it
 * each time the screen goes off.
 */
public class LockerEnabledPrefs {

    private static final String PREFS_FILE = "com.honeycomb.launcher.locker.prefs";
    private static final String PREF_KEY_LOCKER_ENABLED = "pref_key_locker_enabled";
    private static final String PREF_KEY_DISABLED_BY_USER = "pref_key_locker_disabled_by_user";

    /** Locker setting not offered (config Application/Locker/Enable is false). */
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_OFF = 1;
    public static final int STATE_ON = 2;

    private static Preferences prefs() {
        return Preferences.get(AppContext.getContext(), PREFS_FILE);
    }

    public static boolean isLockerEnabled() {
        return prefs().getBoolean(PREF_KEY_LOCKER_ENABLED, false);
    }

    public static void setLockerEnabled(boolean enabled) {
        prefs().putBoolean(PREF_KEY_LOCKER_ENABLED, enabled);
    }

    /**
     * 0 when the locker is not offered, otherwise 1 (off) or 2 (on).
     */
    public static int getLockerState() {
        if (!HSConfig.getBoolean(true, "Application", "Locker", "Enable")) {
            return STATE_HIDDEN;
        }
        return isLockerEnabled() ? STATE_ON : STATE_OFF;
    }

    /**
     * The user turned the locker off in settings: it is no longer promoted to them.
     */
    public static void onLockerDisabled() {
        prefs().putBoolean(PREF_KEY_DISABLED_BY_USER, true);
    }

    /**
     * 1 when the "enable the locker" prompt may be shown: the locker is offered, off, and the user
     * never turned it off; otherwise 0.
     */
    public static int getEnableAlertState() {
        if (getLockerState() == STATE_OFF && !prefs().getBoolean(PREF_KEY_DISABLED_BY_USER, false)) {
            return 1;
        }
        return 0;
    }
}
