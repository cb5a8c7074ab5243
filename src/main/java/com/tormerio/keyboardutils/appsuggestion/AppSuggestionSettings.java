/*
 * Stores the user's choice as one boolean in the default preferences. isEnabled falls back to
 * enabledByDefault while nothing is stored. That default is held only in memory, so isEnabled
 * returns false until init sets it.
 */
package com.tormerio.keyboardutils.appsuggestion;

import com.tormerio.commons.utils.Preferences;

/**
 * The user's app-suggestion switch. Until the user sets it, it follows the default given to
 * AppSuggestionManager.init.
 */
public class AppSuggestionSettings {

    private static final String PREF_KEY_ENABLED = "app_suggestion_enabled";

    private static final AppSuggestionSettings INSTANCE = new AppSuggestionSettings();

    private boolean enabledByDefault;

    public static AppSuggestionSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so only code in this package, such as AppSuggestionManager.init, sets the
     * default.
     */
    void setEnabledByDefault(boolean enabled) {
        enabledByDefault = enabled;
    }

    public boolean isEnabled() {
        return Preferences.getDefault().getBoolean(PREF_KEY_ENABLED, enabledByDefault);
    }

    void setEnabled(boolean enabled) {
        Preferences.getDefault().putBoolean(PREF_KEY_ENABLED, enabled);
    }
}
