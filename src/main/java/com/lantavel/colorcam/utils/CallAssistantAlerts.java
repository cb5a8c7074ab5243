/*
 * Shows the alert that offers to turn on the call assistant and keeps a persisted count of its
 * shows. showEnableAlert returns early while the assistant is on, while a counted call has reached
 * the cap, or while another alert is showing. Otherwise it marks the shared display state as
 * showing, counts and logs the show, and builds the dialog, whose dismiss listener clears that
 * state again.
 */
package com.lantavel.colorcam.utils;

import android.content.Context;

import com.bravoria.call.CallAssistantSettings;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;
import com.lantavel.colorcam.R;
import com.kc.analytics.AnalyticsTracker;

/**
 * The alert that offers to turn the call assistant back on, shown while it is off and, when
 * counted, at most Application.FeaturePrompt.CallAssistantAlert.MaxShowCount times.
 */
public class CallAssistantAlerts {

    /**
     * Only calls made with showCountIncremental raise this count.
     */
    private static final String PREF_KEY_SHOW_COUNT = "pref_key_call_assistant_enable_alert_show_count";

    /**
     * Returns true only when the alert was shown. With showCountIncremental the show cap applies
     * and this show is counted.
     */
    public static boolean showEnableAlert(Context context, boolean showCountIncremental) {
        if (CallAssistantSettings.isCallAssistantEnabled()) {
            return false;
        }
        // The cap is read from config, with 3 as the default: with a count of 3 and a cap of 3, a
        // counted call returns false. Uncounted calls skip this check.
        if (showCountIncremental && getShowCount() >= HSConfig.getInteger(3, "Application", "FeaturePrompt", "CallAssistantAlert", "MaxShowCount")) {
            return false;
        }
        if (AlertDisplayState.isShowing()) {
            return false;
        }
        // Marked as showing before the dialog is built, so another alert asking in between sees
        // it; onDismiss at the dismiss listener undoes it.
        AlertDisplayState.onShow();
        if (showCountIncremental) {
            // Reads the stored count again and writes it back plus one.
            Preferences.create(AppContext.getContext()).putInt(PREF_KEY_SHOW_COUNT, getShowCount() + 1);
        }
        AnalyticsTracker.logEvent("alert_call_assistant_show");

        new CustomAlert.Builder(context)
                .setTitle(context.getString(R.string.call_assistant_enable_alert_title))
                .setMessage(context.getString(R.string.call_assistant_enable_alert_message))
                .setTopImageResource(R.drawable.call_assistant_enable_alert_top_image)
                .setPositiveButton(context.getString(R.string.enable), view -> {
                    // The only action the dialog offers, since back and outside touches cannot
                    // cancel it.
                    CallAssistantSettings.setCallAssistantEnabled(true);
                    AnalyticsTracker.logEvent("alert_call_assistant_click");
                })
                .setCancelable(false).setCanceledOnTouchOutside(false)
                .setOnDismissListener(dialog -> AlertDisplayState.onDismiss()).show();
        // True means the dialog was shown, whatever the user then chooses.
        return true;
    }

    private static int getShowCount() {
        return Preferences.create(AppContext.getContext()).getInt(PREF_KEY_SHOW_COUNT, 0);
    }
}
