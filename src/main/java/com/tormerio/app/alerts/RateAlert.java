package com.tormerio.app.alerts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;

/**
 * The "rate this app" alert: shown at most once a session (AlertManager starts a new one), never
 * again once the user went to rate, and never over another alert. Its button opens the app's
 * store page.
 */
public class RateAlert {

    private static final String PREF_KEY_RATED = "pref_key_rate_alert_rated";

    private static boolean shownThisSession;

    public static boolean isShown() {
        return shownThisSession || Preferences.getDefault().getBoolean(PREF_KEY_RATED, false);
    }

    public static void show() {
        if (isShown() || AlertDisplayState.isShowing()) {
            return;
        }
        shownThisSession = true;
        AlertDisplayState.onShow();
        Context context = AppContext.getContext();
        new CustomAlert.Builder()
                .setTitle(context.getString(R.string.rate_alert_title))
                .setMessage(context.getString(R.string.rate_alert_message))
                .setPositiveButton(context.getString(R.string.rate_alert_button), view -> openStorePage(context))
                .setNegativeButton(context.getString(R.string.rate_alert_later), null)
                .setOnDismissListener(dialog -> AlertDisplayState.onDismiss())
                .show();
    }

    static void onSessionStart() {
        shownThisSession = false;
    }

    private static void openStorePage(Context context) {
        Preferences.getDefault().putBoolean(PREF_KEY_RATED, true);
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
