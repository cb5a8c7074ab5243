package com.lantavel.colorcam.prompt;

import com.tormerio.commons.config.HSConfig;

/**
 * Which unlock routes of locked content are switched on in the config: unlocking by updating to
 * a newer version, and unlocking by rating the app.
 */
public final class ExitPromptHelper {

    private ExitPromptHelper() {
    }

    public static boolean isNewVersionUnlockEnabled() {
        return HSConfig.optBoolean(false, "Application", "UnlockPrompt", "NewVersionUnlockEnabled");
    }

    public static boolean isRateUnlockEnabled() {
        return HSConfig.optBoolean(false, "Application", "UnlockPrompt", "RateUnlockEnabled");
    }
}
