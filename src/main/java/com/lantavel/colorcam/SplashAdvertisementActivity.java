/*
 * Shows a half-screen ad on the splash screen and then opens MainActivity. The ad is requested in
 * onCreate; if it loads, the screen switches to an ad layout with a skip button, and if no ad is
 * showing four seconds after the screen resumes, MainActivity opens instead. Both paths finish
 * this activity right after starting MainActivity.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tormerio.keyboardutils.adview.HalfScreenAdView;
import com.lantavel.colorcam.utils.AutoPilotUtils;
import com.lantavel.colorcam.utils.HomePolicy;

public class SplashAdvertisementActivity extends SplashBaseActivity {

    private HalfScreenAdView adView;

    private Handler handler = new Handler();

    private void launchMainActivity() {
        Intent intent = new Intent(SplashAdvertisementActivity.this, MainActivity.class);
        // The show-home extra is only added when HomePolicy allows it; otherwise MainActivity is
        // started without it.
        if (HomePolicy.shouldOpenHome()) {
            intent.putExtra("intent_extra_show_home", true);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = View.inflate(this, R.layout.splash_advertisement, null);
        adView = new HalfScreenAdView(this);
        adView.setAdLayoutView(contentView);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adView.loadAd("AppHalfScreenAd");
        adView.setOnAdLoadedListener(ad -> {
            AutoPilotUtils.logEvent("topic-1512014850558", "ad_showed");

            setContentView(R.layout.style_ad_splash_background);
            final FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
            Button skipButton = (Button) findViewById(R.id.skip_button);
            skipButton.setOnClickListener(v -> {
                launchMainActivity();
                finish();
            });
            // A view can have only one parent and addView throws if it already has one, so the ad
            // view is detached first; this matters if the loaded callback runs more than once.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            adContainer.addView(adView, layoutParams);
            //使skipButton的元素在上层
            skipButton.bringToFront();

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted again on every resume, so after returning from the background the full four
        // seconds start over.
        handler.postDelayed(() -> {
            // show failed.
            if (!adView.isAdShowing()) {
                launchMainActivity();
                finish();
            }
        }, 4000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending fallback so MainActivity is not launched while this screen is out of
        // the foreground.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
