/*
 * Logs launch analytics for the camera entry point; SplashAdvertisementActivity extends it and
 * runs this onCreate first.
 */
package com.lantavel.colorcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.keyboardutils.display.AttributionUtils;
import com.kc.analytics.AnalyticsTracker;

public class SplashBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.logEvent("camera_opened", "entry", "camera_icon_clicked");
        // Only launcher starts, the MAIN action with the LAUNCHER category, log the icon-click
        // event tagged with the install source, plus one event each when the charging state value
        // equals 2 and when the locker is enabled; other entries log only "camera_opened".
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            AnalyticsTracker.logEvent("app_open_icon_clicked", "icon", "camera", "install_type", AttributionUtils.getInstallSource());
            if (ChargingPreferences.getChargingEnabledState() == 2) {
                AnalyticsTracker.logEvent("app_open_charging_on", "install_type", AttributionUtils.getInstallSource());
            }

            if (LockerEnabledPrefs.isLockerEnabled()) {
                AnalyticsTracker.logEvent("app_open_locker_on", "install_type", AttributionUtils.getInstallSource());
            }
        }
    }
}
