/*
 * Reads and writes one boolean in the default Preferences store that records whether the camera
 * shutter sound is disabled; it reads false when never set.
 */
package com.lantavel.colorcam.settings;

import com.tormerio.commons.utils.Preferences;

public final class ShutterSoundSettings {

    public static void setShutterSoundDisabled(boolean disabled) {
        Preferences.getDefault().putBoolean("com.lantavel.colorcam.settings.SettingUtils.SHUTTER_SOUND_DISABLED", disabled);
    }

    public static boolean isShutterSoundDisabled() {
        return Preferences.getDefault().getBoolean("com.lantavel.colorcam.settings.SettingUtils.SHUTTER_SOUND_DISABLED", false);
    }
}
