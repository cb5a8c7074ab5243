package com.tormerio.keyboardutils.appsuggestion;

import android.text.TextUtils;

/**
 * The app-suggestion feature: set up once with its default state and the ad placement its
 * suggestions are shown with. Its setting is offered only once a placement is set.
 */
public class AppSuggestionManager {

    private static final AppSuggestionManager INSTANCE = new AppSuggestionManager();

    private String adPlacement;

    public static AppSuggestionManager getInstance() {
        return INSTANCE;
    }

    public void init(boolean enabledByDefault, String adPlacement) {
        this.adPlacement = adPlacement;
        AppSuggestionSettings.getInstance().setEnabledByDefault(enabledByDefault);
    }

    public boolean isSettingHidden() {
        return TextUtils.isEmpty(adPlacement);
    }

    public void setEnabled(boolean enabled) {
        AppSuggestionSettings.getInstance().setEnabled(enabled);
    }
}
