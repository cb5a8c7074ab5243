/*
 * Hosts a two-page pager, with home at index 0 and camera at index 1, and routes launch intents to
 * one of them. onCreate builds the pager, may show a usage-access alert and then reads the intent;
 * onNewIntent rereads a new intent the same way. The adapter stores each fragment it instantiates
 * in a shared array, so the camera page can be reached to apply a store item. Page changes,
 * whether by a drag or through navigateToPage, are logged to analytics, and a flag carries a
 * usage-access request across to onResume.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.SessionManager;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.keyboardutils.alerts.CustomAlert;
import com.tormerio.keyboardutils.display.AlertDisplayState;
import com.tormerio.keyboardutils.permission.UsageAccessHelper;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.fragment.KeyHandlingFragment;
import com.lantavel.colorcam.home.HomeFragment;
import com.lantavel.colorcam.utils.EventTracker;
import com.lantavel.colorcam.utils.NetworkUtils;
import com.lantavel.colorcam.widget.CustomViewPager;
import com.lantavel.colorcam.zodiac.SelectZodiacActivity;
import com.lantavel.colorcam.zodiac.ZodiacFortuneActivity;

public class MainActivity extends BaseAppCompatActivity {
    private CustomViewPager viewPager;
    /**
     * Only cleared in onDestroy, where any callbacks still posted to it are dropped.
     */
    private Handler handler = new Handler() ;
    /**
     * Filled by HomePagerAdapter.instantiateItem, and its length also sets the page count. An
     * entry stays null until the pager creates that page.
     */
    private Fragment[] fragments = new Fragment[2];

    /**
     * -1 means no drag has happened since the last idle state.
     */
    private int dragStartState = -1;
    /**
     * Set by onPageSelected and reset to -1 at each idle state, so it only holds a page chosen
     * during the current scroll.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViewPager();
        // When swiping is off, pages change only through setCurrentItem calls such as
        // navigateToPage, and the transformer gives those a fade instead of a slide.
        if (isSwipePagerEnabled()) {
            viewPager.setPagingEnabled(true);
        } else {
            viewPager.setPagingEnabled(false);
            viewPager.setPageTransformer(false, new SlideFadeTransformer());
        }
        showUsageAccessAlert();
        handleIntentExtras();
    }

    /**
     * Returns true when home (index 0) should be the first page. A launcher start follows the
     * default_page_camera resource inverted, since true there means the camera page. Any other
     * intent needs "intent_extra_show_home" set to true. A null intent gives false, so the camera
     * page.
     */
    boolean isHomeFirstPage() {
        Intent intent = getIntent();
        boolean result;
        if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            result = !getResources().getBoolean(R.bool.default_page_camera);
        } else {
            result = null != intent && intent.getBooleanExtra("intent_extra_show_home", false);
        }
        // The open-camera action always starts on the camera page
        return (null == intent || !"com.lantavel.colorcam.open.camera".equals(intent.getAction())) && result;
    }

    private boolean isSwipePagerEnabled() {
        return getResources().getBoolean(R.bool.home_use_swipe_pager);
    }

    private void handleIntentExtras() {
        // Runs again for every new intent, so each intent resets which page is shown.
        viewPager.setCurrentItem(isHomeFirstPage() ? 0 : 1);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("apply_store_item")) {
            Parcelable item = intent.getParcelableExtra("apply_store_item");
            // The camera fragment is null until the pager has instantiated page 1. In that case
            // the item is applied once the pager has laid out its pages.
            CameraFragment cameraFragment = getCameraFragment();
            if (cameraFragment != null) {
                cameraFragment.onItemApplied(item);
            } else {
                viewPager.post(() -> {
                    CameraFragment pendingFragment = getCameraFragment();
                    // The posted retry runs only once; if page 1 still does not exist then, the
                    // item is not applied.
                    if (pendingFragment != null) {
                        pendingFragment.onItemApplied(item);
                    }
                });
            }
        }
        if (intent != null && intent.hasExtra("zodiac_index_number")) {

            // -1 is both the default and a possible explicit value, and either way the user is
            // sent to pick a sign. Any other number is forwarded as "zodiac_number" to the fortune
            // screen.
            int zodiakNumber = intent.getIntExtra("zodiac_index_number", -1);
            if(zodiakNumber == -1){
                Intent selectIntent = new Intent(this, SelectZodiacActivity.class);
                startActivity(selectIntent);
            }else{
                Intent zodiakIntent = new Intent(this, ZodiacFortuneActivity.class);
                zodiakIntent.putExtra("zodiac_number", zodiakNumber);
                startActivity(zodiakIntent);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set only when the user agreed in the alert while access was missing, so the
        // grant is logged once on return. The flag clears even when access was not granted.
        if (waitingForUsageAccess) {
            waitingForUsageAccess = false;
            if (UsageAccessHelper.isUsageAccessGranted()) {
                AnalyticsTracker.logEvent("permission_usage_access");
            }
        }
        // Logged on every resume, including returns from other activities.
        EventTracker.track("AppLaunch");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, with this class's simple name as the parameter.
        AnalyticsTracker.logEvent("primary_activities_open", "activityName", getClass().getSimpleName());
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Called only when the selected page changes. A drag that springs back to the same
                // page leaves currentPage at -1, so nothing is logged.
                currentPage = position;
                Logger.e("page selet");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // dragStartState takes the state value itself, so it becomes 1 whenever state 1 is
                // reported. The check below relies on that.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragStartState = state;
                }
                // A drag that settled: log which page was reached by sliding
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Scrolls started by setCurrentItem never pass through the dragging state, so
                    // they are not logged here; navigateToPage logs those itself. For example, a
                    // drag from camera to home selects page 0 before the idle state arrives, so
                    // the "camera_slide" event is logged once.
                    if (dragStartState == ViewPager.SCROLL_STATE_DRAGGING) {
                        switch (currentPage) {
                            case 0:
                                AnalyticsTracker.logEvent("camera_home_enter","from","camera_slide");
                                Logger.e("page CAME SLIDE");
                                break;
                            case 1:
                                AnalyticsTracker.logEvent("home_icon_camera_clicked","from","slide");
                                Logger.e("page HOME SLIDE");
                                break;
                        }
                    }
                    // Reset after every idle state so the next scroll starts clean.
                    dragStartState = -1;
                    currentPage = -1;
                }
                Logger.e("page state" + state);
            }
        });
    }

    /**
     * pageIndex 0 is home and 1 is camera; other values log nothing but are still passed to the
     * pager. The smooth scroll never enters the dragging state, so the page listener does not log
     * it a second time.
     */
    public void navigateToPage(int pageIndex, String logSource) {
        switch (pageIndex) {
            case 0:
                AnalyticsTracker.logEvent("camera_home_enter","from",logSource);
                break;
            case 1:
                AnalyticsTracker.logEvent("home_icon_camera_clicked","from",logSource);
                break;
        }
        viewPager.setCurrentItem(pageIndex, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets isHomeFirstPage and handleIntentExtras read the new one
        // instead of the launch intent.
        setIntent(intent);
        handleIntentExtras();
    }

    /**
     * Set by the alert's positive button and consumed in onResume.
     */
    private boolean waitingForUsageAccess;

    private void showUsageAccessAlert() {
        // Below Lollipop the alert is never shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The alert stays off unless the config path Application/AccessUsageAlert/enable is true,
        // with false passed as the fallback.
        if (!HSConfig.optBoolean(false, new String[]{"Application", "AccessUsageAlert", "enable"})) {
            return;
        }
        // shouldShowUsageAlert runs only when access is still missing, and it records the current
        // session whenever it returns true. If another alert is already showing after that, the
        // session is still recorded and this alert is skipped.
        if (UsageAccessHelper.isUsageAccessGranted() || !shouldShowUsageAlert() || AlertDisplayState.isShowing()) {
            return;
        }
        // Marks the shared display state before showing, and the dismiss listener clears it again.
        AlertDisplayState.onShow();
        Preferences.getDefault().putInt("SP_LAST_USAGE_ALERT_SESSION_ID", SessionManager.getCurrentSessionId());
        new CustomAlert.Builder(this)
                .setTitle(getString(R.string.dialog_app_usage_title))
                .setMessage(getString(R.string.dialog_app_usage_tips))
                .setTopImageResource(R.drawable.enable_keyboard_alert_top_bg)
                .setPositiveButton(getString(R.string.dialog_agree).toUpperCase(), v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!UsageAccessHelper.isUsageAccessGranted()) {
                            // Remembered only when access is still missing, so onResume logs only
                            // a grant made after this tap.
                            waitingForUsageAccess = true;
                        }
                    }
                    UsageAccessHelper.requestUsageAccess();
                    AnalyticsTracker.logEvent("appalert_usageaccess_agree_clicked");

                })
                .setNegativeButton(getString(R.string.dialog_disagree).toUpperCase(), null)
                .setOnDismissListener(dialog1 -> AlertDisplayState.onDismiss())
                .show();

        AnalyticsTracker.logEvent("appalert_usageaccess_showed");
    }

    /**
     * Returns true and records the current session in two cases: no session was stored (0), or at
     * least AskInterval sessions have passed since the stored one. For example, stored 3, current
     * 8 and interval 5 give 8 - 3 = 5 >= 5, so the result is true and 8 is stored; current 7 gives
     * 4, so false. With an interval of 0, every later session qualifies.
     */
    private boolean shouldShowUsageAlert() {
        int currentSession = SessionManager.getCurrentSessionId();
        if (Preferences.getDefault().getInt("SP_LAST_USAGE_ALERT_SESSION_ID", 0) == 0) {
            Preferences.getDefault().putInt("SP_LAST_USAGE_ALERT_SESSION_ID", currentSession);
            return true;
        } else if (currentSession - Preferences.getDefault().getInt("SP_LAST_USAGE_ALERT_SESSION_ID", 0)
                >= HSConfig.optInteger(0, new String[]{"Application", "AccessUsageAlert", "AskInterval"})) {
            Preferences.getDefault().putInt("SP_LAST_USAGE_ALERT_SESSION_ID", currentSession);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The prompt is only shown here; super.onBackPressed still runs after it.
        if (ExitPromptHelper.isEnabled() && ExitPromptHelper.isAvailable() && NetworkUtils.isNetworkConnected(-1)) {
           ExitPromptHelper.show();
        }

        super.onBackPressed();
    }


    private CameraFragment getCameraFragment() {
        // The cast holds because getItem puts a CameraFragment at index 1. The result is null
        // until that page is instantiated.
        return (CameraFragment) fragments[1];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // FragmentPagerAdapter reuses fragments kept by the fragment manager, so after
            // recreation this can return restored instances that getItem never built. Storing them
            // here keeps the array current either way.
            fragments[i] = (Fragment) super.instantiateItem(container, i);
            return fragments[i];
        }

        @Override
        public int getCount() {
            // Two pages, fixed by the array length.
            return fragments.length;
        }

        @Override
        public Fragment getItem(int i) {
            // Indexes beyond 1 would return null, but getCount keeps the pager to 0 and 1.
            KeyHandlingFragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new CameraFragment();
                    break;

            }
            return fragment;
        }
    }

    /**
     * Used only when swiping is disabled. A page in between fades by its distance from the centre
     * and is shifted by -width*position, which counters the pager's own offset so the page stays
     * in place while fading. For example, at position 0.25 the alpha is 0.75 and translationX is
     * -0.25 times the width.
     */
    class SlideFadeTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Pages at or beyond one width away, and the settled page, keep full opacity.
            if (position <= -1.0F || position >= 1.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0f);
            } else if (position == 0.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(1.0f - Math.abs(position));
                view.setTranslationX(view.getWidth() * -position);
            }
        }

    }
}
