package com.lantavel.colorcam.prompt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantavel.colorcam.R;
import com.tormerio.app.alerts.RateAlert;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;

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

    /**
     * The exit prompt: leaving the app offers the rate alert, when the config switches it on.
     */
    public static boolean isEnabled() {
        return HSConfig.optBoolean(false, "Application", "UnlockPrompt", "ExitPromptEnabled");
    }

    /**
     * False once the rate alert showed this session or the user went to rate.
     */
    public static boolean isAvailable() {
        return !RateAlert.isShown();
    }

    public static void show() {
        RateAlert.show();
    }

    /** Content locked behind the rate prompt stays locked while rate-to-unlock is on. */
    public static boolean isPromptLockActive() {
        return isRateUnlockEnabled();
    }

    /** Content locked behind the unlock feature (a newer version) stays locked while it is on. */
    public static boolean isUnlockFeatureActive() {
        return isNewVersionUnlockEnabled();
    }

    /**
     * The update alert: shown when the config names a newer version code than the running one
     * ("Application/Update/LatestVersionCode"). An automatic check shows it once per version, a
     * manual check every time. Its button opens the app's store page. True when it was shown.
     */
    public static boolean showUpdateAlertIfNeeded(boolean isManualMode) {
        int latestVersionCode = HSConfig.optInteger(0, "Application", "Update", "LatestVersionCode");
        if (latestVersionCode <= AppContext.getLaunchInfo().appVersionCode || AlertDisplayState.isShowing()) {
            return false;
        }
        if (!isManualMode && Preferences.getDefault().getInt("update_alert_shown_version_code", 0) >= latestVersionCode) {
            return false;
        }
        Preferences.getDefault().putInt("update_alert_shown_version_code", latestVersionCode);
        AlertDisplayState.onShow();
        Context context = AppContext.getContext();
        new CustomAlert.Builder()
                .setTitle(context.getString(R.string.update_alert_title))
                .setMessage(context.getString(R.string.update_alert_message))
                .setPositiveButton(context.getString(R.string.update_alert_button), v -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .setNegativeButton(context.getString(R.string.alert_cancel), null)
                .setOnDismissListener(dialog -> AlertDisplayState.onDismiss())
                .show();
        return true;
    }
}
