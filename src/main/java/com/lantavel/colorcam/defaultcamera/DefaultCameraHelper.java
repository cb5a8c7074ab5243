/*
 * Decides whether to prompt the user to make this app the default handler of the secure
 * still-image camera intent, and starts that flow. maybeShowSetDefaultTip runs a chain of checks
 * on remote config, the session id and stored counters. If all of them pass, it records the
 * showing and calls openDefaultCameraChooser. That method first tries to store this app as the
 * resolver's last choice through hidden package-manager methods, then launches
 * CameraChooseActivity in a new task.
 */
package com.lantavel.colorcam.defaultcamera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.SessionManager;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.DeviceQuirks;
import com.tormerio.keyboardutils.display.AppRestriction;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class DefaultCameraHelper {

    /**
     * The checks run in this order, and the first one that fails returns false: already the
     * default, guide blocked on this device, MaxShow not above zero, current session below
     * Session, MaxShow showings already reached, fewer than IntervalSession sessions since the
     * last showing, or app restricted. Counters are written and true is returned only after all of
     * them pass.
     */
    public static boolean maybeShowSetDefaultTip() {
        boolean isDefaultCamera = isDefaultCamera();
        AnalyticsTracker.logEvent("isDefaultCamera", "isDefault", isDefaultCamera ? "yes" : "no");
        if (isDefaultCamera) {
            return false;
        }
        if (!isDefaultGuideAllowed()) {
            return false;
        }
        Map<String, ?> config = HSConfig.getMap("Application", "SetDefaultGuide");
        // With the fallback of 0, a MaxShow of zero or less turns the prompt off at the next
        // check.
        int maxShowCount = ConfigValueUtils.toInt(config.get("MaxShow"), 0);
        if (maxShowCount <= 0) {
            return false;
        }
        int checkAfterSession = ConfigValueUtils.toInt(config.get("Session"), 0);
        if (SessionManager.getCurrentSessionId() < checkAfterSession) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        int showCount = sp.getInt("showPromptSetCameraDefaultCount", 0);
        if (showCount >= maxShowCount) {
            return false;
        }
        long lastShowSession = sp.getLong("lastShowPromptSetCameraDefaultSession", 0);
        int intervalSession = ConfigValueUtils.toInt(config.get("IntervalSession"), 0);
        // Example: with IntervalSession 3 and a last showing in session 5, session 7 gives 7 - 5 =
        // 2 < 3 and is refused, while session 8 is allowed. Before any showing the stored value is
        // 0, so the current session id must itself reach IntervalSession.
        if (SessionManager.getCurrentSessionId() - lastShowSession < intervalSession) {
            return false;
        }
        if (AppRestriction.isRestricted()) {
            return false;
        }

        // The count and the session are stored before the chooser opens, so a showing counts even
        // if the activity then fails to start.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("showPromptSetCameraDefaultCount", showCount + 1);
        editor.putLong("lastShowPromptSetCameraDefaultSession", SessionManager.getCurrentSessionId());
        editor.apply();

        AnalyticsTracker.logEvent("set_default_tip_showed");
        openDefaultCameraChooser();
        return true;
    }

    public static void openDefaultCameraChooser() {
        String lastChosenApkName = ResolverWizardView.getLastChosenPackageInResolve();
        // The reflective write is skipped when the resolver already holds this app as its last
        // choice.
        if (!TextUtils.equals(AppContext.getContext().getPackageName(), lastChosenApkName)) {
            setLastChosenToThisApp();
        }

        Intent intent = new Intent(AppContext.getContext(), CameraChooseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    /**
     * Calls the hidden IPackageManager.setLastChosenActivity, reached through AppGlobals, to store
     * MainActivity as the last chosen handler for the secure still-image intent. It passes a
     * filter for that action and a match value of empty category plus normal adjustment. Any
     * reflection or service failure is only logged at debug level.
     */
    private static void setLastChosenToThisApp() {
        Context context = AppContext.getContext();
        Intent intent = new Intent();
        intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        try {
            String type = intent.resolveTypeIfNeeded(context.getContentResolver());
            IntentFilter filter = new IntentFilter();
            filter.addAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
            Class<?> clazz = Class.forName("android.app.AppGlobals");
            Method getPackageManager = clazz.getMethod("getPackageManager");
            Object pms = getPackageManager.invoke(clazz);
            Class<?> pmStub = Class.forName("android.content.pm.IPackageManager");
            Method setLastChosenActivity = pmStub.getMethod("setLastChosenActivity", Intent.class,
                    String.class, int.class, IntentFilter.class, int.class, ComponentName.class);
            setLastChosenActivity.invoke(pms, intent, type, PackageManager.MATCH_DEFAULT_ONLY, filter,
                    IntentFilter.MATCH_CATEGORY_EMPTY + IntentFilter.MATCH_ADJUSTMENT_NORMAL, new ComponentName(context, MainActivity.class));
        } catch (Exception e) {
            Logger.debug("ResolverWizard", "error message: " + e.getMessage());
        }
    }

    public static boolean isDefaultGuideAllowed() {
        return !DeviceQuirks.defaultGuideBlocked;
    }

    /**
     * Compares the package of the activity that resolveActivity picks for the intent with this
     * app's package. A null result or any exception gives false.
     */
    public static boolean isDefaultCamera() {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        try {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                String packageName = AppContext.getContext().getPackageName();
                return TextUtils.equals(packageName, resolveInfo.activityInfo.packageName);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
