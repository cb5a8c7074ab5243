/*
 * Shows a search box over the lock screen and turns a submitted query into a search broadcast.
 * onCreate sets the window to appear above the keyguard, dismissing the keyguard only when the
 * device is not secure. It wires a tap on the root view to fade out and finish, and the search
 * button to build a URL through SearchUrlBuilder and pass it to
 * SearchIntentReceiver.broadcastSearch. onResume starts a 500 ms fade-in until one has begun,
 * tracked by searchShown, and onDestroy cancels it.
 */
package com.quatatro.lockscreen;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.quatatro.lockscreen.common.DeviceUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.view.SearchEditTextView;

public class PremiumLockerSearchActivity extends AppCompatActivity {

    private SearchEditTextView searchView;
    private AlphaAnimation fadeInAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing zero for both animations suppresses the window transition, so only this
        // activity's own fades are seen.
        overridePendingTransition(0, 0);

        Window win = getWindow();
        // Translucent status and navigation bars are requested from KitKat on. Fullscreen is added
        // only when DeviceUtils says the status bar need not be kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (!DeviceUtils.shouldKeepStatusBar()) {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // On a secure device the keyguard is left in place, so the activity is shown above it
        // without unlocking.
        if (!LockerUtils.isDeviceSecure(this)) {
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        setContentView(R.layout.activity_premium_locker_search);

        findViewById(R.id.search_root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOutAndFinish();
            }
        });

        searchView = (SearchEditTextView) findViewById(R.id.search_view);
        searchView.setSearchButtonClickListener(new SearchEditTextView.OnSearchListener() {
            @Override
            public void onSearch(String searchText) {
                Logger.debug( "searchText: " + searchText);
                // Null or empty text sends no broadcast, and the activity stays open.
                if (!TextUtils.isEmpty(searchText)) {
                    String url = SearchUrlBuilder.getInstance().buildSearchUrl(searchText);
                    SearchIntentReceiver.broadcastSearch(url);
                }
            }
        });
    }

    /**
     * Set when the fade-in starts, so a later onResume does not replay the animation.
     */
    private boolean searchShown;

    @Override
    protected void onResume() {
        super.onResume();

        if (!searchShown) {
            fadeInSearchView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fadeInAnimation != null) {
            fadeInAnimation.cancel();
        }
    }

    private void fadeInSearchView() {
        if (fadeInAnimation == null) {
            // Built once and reused. setFillAfter keeps the view fully opaque after the fade ends.
            fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(500);
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible only when the fade actually begins.
                    searchView.setVisibility(View.VISIBLE);
                    searchShown = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        searchView.startAnimation(fadeInAnimation);
    }

    private void fadeOutAndFinish() {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The soft keyboard is hidden as the fade starts, using whichever view currently
                // has focus; with no focused view the step is skipped.
                View view = getCurrentFocus();
                if (null != view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // finish runs only when the fade completes, 500 ms after the tap on the root view.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchView.startAnimation(fadeOutAnimation);
    }
}
