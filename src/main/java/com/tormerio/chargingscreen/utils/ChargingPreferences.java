package com.tormerio.chargingscreen.utils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;

/**
 * The charging screen's settings: the one place that reads and writes whether the charging
 * screen is enabled, and the states the app's settings and prompts show.
 * The charging screen is off until the user enables it, unless config
 * Application/ChargingScreen/EnabledByDefault says otherwise.
 */
public class ChargingPreferences {

    private static final String PREFS_FILE = "com.tormerio.chargingscreen.prefs";
    private static final String PREF_KEY_ENABLED = "pref_key_charging_screen_enabled";
    private static final String PREF_KEY_ENABLED_ONCE = "pref_key_charging_screen_enabled_once";
    private static final String PREF_KEY_DISABLED_BY_USER = "pref_key_charging_screen_disabled_by_user";

    /** Feature status: on until the user turns it off. */
    public static final int FEATURE_ENABLED_BY_DEFAULT = 0;
    /** Feature status: off until the user turns it on. */
    public static final int FEATURE_DISABLED_BY_DEFAULT = 1;

    private static final ChargingPreferences instance = new ChargingPreferences();

    private static boolean settingHidden;

    public static ChargingPreferences getInstance() {
        return instance;
    }

    private static Preferences prefs() {
        return Preferences.get(AppContext.getContext(), PREFS_FILE);
    }

    /** The feature is off in this app (ChargingScreenManager.init): its setting is not offered. */
    public static void setSettingHidden(boolean hidden) {
        settingHidden = hidden;
    }

    /** Stores the default state, so a later change of the default leaves the user's state. */
    public static void init() {
        if (!prefs().contains(PREF_KEY_ENABLED)) {
            prefs().putBoolean(PREF_KEY_ENABLED, getFeatureStatus() == FEATURE_ENABLED_BY_DEFAULT);
        }
    }

    public static int getFeatureStatus() {
        return HSConfig.getBoolean(false, "Application", "ChargingScreen", "EnabledByDefault")
                ? FEATURE_ENABLED_BY_DEFAULT : FEATURE_DISABLED_BY_DEFAULT;
    }

    public static boolean isChargingScreenEnabled() {
        return prefs().getBoolean(PREF_KEY_ENABLED, getFeatureStatus() == FEATURE_ENABLED_BY_DEFAULT);
    }

    public static void setChargingScreenEnabled(boolean enabled) {
        prefs().putBoolean(PREF_KEY_ENABLED, enabled);
        if (enabled) {
            prefs().putBoolean(PREF_KEY_ENABLED_ONCE, true);
        }
    }

    /**
     * Turns the charging screen on.
     *
     * @param auto true when the app does it on its own; the user's first enabling is remembered
     */
    public static void enableCharging(boolean auto) {
        prefs().putBoolean(PREF_KEY_ENABLED, true);
        if (!auto) {
            prefs().putBoolean(PREF_KEY_ENABLED_ONCE, true);
        }
    }

    /** The user turned the charging screen off. */
    public static void disableCharging() {
        prefs().putBoolean(PREF_KEY_ENABLED, false);
        prefs().putBoolean(PREF_KEY_DISABLED_BY_USER, true);
    }

    /** Whether the user ever enabled the charging screen. */
    public boolean hasEnabledOnce() {
        return prefs().getBoolean(PREF_KEY_ENABLED_ONCE, false);
    }

    /** 0 when the setting is hidden, else 1 (off) or 2 (on). */
    public static int getChargingEnabledState() {
        if (isChargingSettingHidden()) {
            return 0;
        }
        return isChargingScreenEnabled() ? 2 : 1;
    }

    public static boolean isChargingSettingHidden() {
        return settingHidden;
    }

    /** The settings offer the "charging alert" switch instead of the "charging screen" one. */
    public static boolean isChargingAlertMode() {
        return HSConfig.getBoolean(false, "Application", "ChargingScreen", "AlertMode");
    }

    /**
     * 1 when the "enable the charging screen" prompt may be shown: it is offered and off, and the
     * user never enabled it nor turned it off; otherwise 0.
     */
    public static int getEnableAlertState() {
        if (getChargingEnabledState() == 1 && !getInstance().hasEnabledOnce()
                && !prefs().getBoolean(PREF_KEY_DISABLED_BY_USER, false)) {
            return 1;
        }
        return 0;
    }
}
