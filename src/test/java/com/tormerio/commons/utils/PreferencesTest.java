/*
 * Checks the preferences wrapper's factories under Robolectric. A setting written through
 * ShutterSoundSettings lands in the default file. The factories get, getInstance and create, given
 * one file name, all read and write the same named file, which stays separate from the default
 * one.
 */
package com.tormerio.commons.utils;

import com.lantavel.colorcam.settings.ShutterSoundSettings;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PreferencesTest {

    @Test
    public void shutterSoundChoiceIsStoredInTheDefaultFile() {
        // The test expects the setting to start false, before anything has written it.
        assertFalse(ShutterSoundSettings.isShutterSoundDisabled());
        ShutterSoundSettings.setShutterSoundDisabled(true);
        assertTrue(ShutterSoundSettings.isShutterSoundDisabled());
        // create(Context) and getDefault() are the same file.
        assertTrue(Preferences.create(AppContext.getContext())
                .getBoolean("com.lantavel.colorcam.settings.SettingUtils.SHUTTER_SOUND_DISABLED", false));
    }

    @Test
    public void namedFilesAreSharedAcrossFactoriesAndKeptApart() {
        Preferences.get(AppContext.getContext(), "IAB_STATE").putString("OWNED_PRODUCTS", "a,b,");
        assertEquals("a,b,", Preferences.getInstance(AppContext.getContext(), "IAB_STATE").getString("OWNED_PRODUCTS", ""));
        // The key was written only to IAB_STATE, so the default file returns the fallback empty
        // string.
        assertEquals("", Preferences.getDefault().getString("OWNED_PRODUCTS", ""));
        // A removal through create is seen by get, so every factory reaches the same stored data
        // for a name.
        Preferences.create(AppContext.getContext(), "IAB_STATE").remove("OWNED_PRODUCTS");
        assertFalse(Preferences.get(AppContext.getContext(), "IAB_STATE").contains("OWNED_PRODUCTS"));
    }
}
