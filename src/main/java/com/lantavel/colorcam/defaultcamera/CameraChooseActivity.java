/*
 * Opens the system chooser for the secure still-image camera intent and, unless told otherwise,
 * lays a wizard banner over it. FakeCameraActivity is enabled only while the chooser is started
 * and is then reset to its default state. Whenever a result comes back or the activity stops,
 * refreshDefaultStatus hides the banner and then either restarts this activity or logs that the
 * app became the default.
 */
package com.lantavel.colorcam.defaultcamera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.kc.analytics.AnalyticsTracker;

public class CameraChooseActivity extends Activity {
    private boolean shouldShowWizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(this, FakeCameraActivity.class);
        // Enabled before startActivityForResult so that it is an enabled component when the intent
        // is resolved. DONT_KILL_APP keeps this process running through the change.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        if (DisplayUtils.isApi21Plus) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("intent_extra_choose_default_camera", true);
        intent.putExtra("intent_extra_camera_activity_from_internal", true);
        try {
            startActivityForResult(intent, 0);
        } catch (SecurityException ignore) {
            finish();
            return;
        } finally {
            // The finally block resets the component to its default state whether the start
            // succeeded or threw.
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
        // A missing extra counts as true, so a caller must pass false to get the chooser without
        // the wizard.
        shouldShowWizard = getIntent().getBooleanExtra("intent_key_should_show_wizard", true);
        if (shouldShowWizard) {
            SetDefaultTipManager.getInstance().dismissOnCall();
            // If no banner can be shown, the activity finishes at once.
            if (!SetDefaultTipManager.getInstance().showTip(this)) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshDefaultStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        refreshDefaultStatus();
    }

    private void refreshDefaultStatus() {
        if (shouldShowWizard) {
            SetDefaultTipManager.getInstance().hideTip();
        }
        // If the last wizard asked for the select step and the resolver now reports TAP_ALWAYS,
        // the activity finishes and starts again, so a new wizard is built for the tap-always
        // step.
        if (ResolverWizardView.getLastResolvedType() == ResolverWizardView.ResolverType.SELECT_LAUNCHER) {
            if (ResolverWizardView.resolveWizardType(this) == ResolverWizardView.ResolverType.TAP_ALWAYS) {
                finish();
                startActivity(new Intent(this, CameraChooseActivity.class));
            }
        } else if (DefaultCameraHelper.isDefaultCamera()) {
            AnalyticsTracker.logEvent("set_default_success");
        }
    }

}
