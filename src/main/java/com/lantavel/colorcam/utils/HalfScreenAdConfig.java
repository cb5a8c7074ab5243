/*
 * Reads the home-page and saved-page half-screen ad placement names from config under
 * Application/Ads, passing "AppHalfScreenAd" as the first argument.
 */
package com.lantavel.colorcam.utils;

import com.tormerio.commons.config.HSConfig;

public class HalfScreenAdConfig {
    public static String getHomePagePlacement() {
        return HSConfig.optString("AppHalfScreenAd", new String[]{"Application", "Ads", "HomePagePlacement"});
    }

    public static String getSavedPagePlacement() {
        return HSConfig.optString("AppHalfScreenAd", new String[]{"Application", "Ads", "SavedPagePlacement"});
    }
}
