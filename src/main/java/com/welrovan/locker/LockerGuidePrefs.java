/*
 * Records in a named preferences file whether the locker toggle guide has been shown, so callers
 * can show it only once.
 */
package com.welrovan.locker;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

public class LockerGuidePrefs {

	private static final String PREFS_FILE = "com.honeycomb.launcher.locker.prefs";
	private static final String PREF_KEY_TOGGLE_GUIDE_SHOWN = "pref_key_locker_toggle_guide_shown";


	/**
	 * Returns false when the key has never been written.
	 */
	public static boolean isGuideShown() {
		return Preferences.get(AppContext.getContext(), PREFS_FILE).getBoolean(PREF_KEY_TOGGLE_GUIDE_SHOWN, false);
	}

	public static void markGuideShown() {
		 Preferences.get(AppContext.getContext(), PREFS_FILE).putBoolean(PREF_KEY_TOGGLE_GUIDE_SHOWN, true);
	}
}
