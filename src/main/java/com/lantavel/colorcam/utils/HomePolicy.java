package com.lantavel.colorcam.utils;

import com.tormerio.commons.config.HSConfig;

public class HomePolicy {
    public static boolean shouldOpenHome() {
        // Open home by default when the policy is not configured
        if (!HSConfig.exists(new String[]{"Application", "Policy", "ShouldOpenHome"})) {
            return true;
        }
        // A missing key means open home. A key that is present but not a boolean falls back to
        // false.
        return HSConfig.optBoolean(false, new String[]{"Application", "Policy", "ShouldOpenHome"});
    }
}
