package com.tormerio.feature.notification;

import android.preference.PreferenceManager;

import com.tormerio.app.framework.AppContext;

/**
 * The user's switches of the notification features, kept by the settings screen in the default
 * preferences.
 */
public class NotificationFeatureSettings {

    /** The settings screen's boost-notification switch (on unless switched off). */
    static final String PREF_KEY_BOOST = "boost_notification_key";

    public static boolean isBoostDoneEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getBoolean(PREF_KEY_BOOST, true);
    }
}
