/*
 * Logs gallery-entry analytics, then starts AlbumActivity and finishes itself so it does not stay
 * in the back stack.
 */
package com.lantavel.colorcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.keyboardutils.display.AttributionUtils;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.album.activity.AlbumActivity;

public class SplashForAlbumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.logEvent("album_activity_opened");
        AnalyticsTracker.logEvent("camera_opened", "entry", "gallery_icon_clicked");
        // Unlike SplashBaseActivity, only the MAIN action is checked here, not the LAUNCHER
        // category, before logging the icon click.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            AnalyticsTracker.logEvent("app_open_icon_clicked", "icon", "gallery", "install_type", AttributionUtils.getInstallSource());
        }
        startActivity(new Intent(this, AlbumActivity.class));
        finish();
    }
}
