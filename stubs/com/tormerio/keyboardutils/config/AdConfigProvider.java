// Stand-in for the ad SDK's remote ad configuration (the ad network can't be had here): the one
// value read, whether an ad dialog is configured once only, answers true.
package com.tormerio.keyboardutils.config;

public class AdConfigProvider {
    private static final AdConfigProvider INSTANCE = new AdConfigProvider();

    public static AdConfigProvider getInstance() {
        return INSTANCE;
    }

    public boolean getConfig() {
        return true;
    }
}
