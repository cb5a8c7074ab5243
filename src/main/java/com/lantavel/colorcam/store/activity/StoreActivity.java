/*
 * Builds a ViewPager whose three fragments are tied by position to TABS, links it to a TabLayout,
 * then jumps to the requested tab and logs the tab that opened. Each fragment receives the
 * entry_from value in its arguments. As the fragments' StoreListener, the activity gives them the
 * shared NativeAdManager.
 */
package com.lantavel.colorcam.store.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.store.fragment.BaseStoreFragment;
import com.lantavel.colorcam.store.fragment.FilterStoreFragment;
import com.lantavel.colorcam.store.fragment.LiveStickerStoreFragment;
import com.lantavel.colorcam.store.fragment.StickerStoreFragment;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.keyboardutils.ads.AdView;
import com.tormerio.keyboardutils.ads.NativeAdManager;

/**
 * The store: live-sticker, sticker and filter tabs. Extras: "intent_key_default_tab" (tab_live_sticker,
 * tab_sticker or tab_filter) picks the first tab shown; "entry_from" (0 camera, 1 editor, 2 home)
 * goes to every tab, which applies a downloaded item back where the store was opened from.
 */
public class StoreActivity extends BaseAppCompatActivity implements BaseStoreFragment.StoreListener {

    /**
     * Position i here, in titles and in getItem's fragment choice must mean the same tab; the
     * array's length is the page count.
     */
    private static final String[] TABS = {"tab_live_sticker", "tab_sticker", "tab_filter"};

    /**
     * One manager for the whole activity, shared by every tab through getNativeAdManager.
     */
    private final NativeAdManager nativeAdManager = new NativeAdManager();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // A missing extra gives 0, the camera entry.
        final int entryFrom = getIntent().getIntExtra("entry_from", 0);
        final int[] titles = {R.string.store_tab_live_sticker, R.string.store_tab_sticker, R.string.store_tab_filter};
        viewPager = (ViewPager) findViewById(R.id.store_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                // Position 0 is the live-sticker tab, 1 the sticker tab, and any other position
                // the filter tab.
                if (position == 0) {
                    fragment = new LiveStickerStoreFragment();
                } else if (position == 1) {
                    fragment = new StickerStoreFragment();
                } else {
                    fragment = new FilterStoreFragment();
                }
                // Each fragment gets its own arguments bundle holding the same entry_from value.
                Bundle args = new Bundle();
                args.putInt("entry_from", entryFrom);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.store_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.store_back_btn).setOnClickListener(v -> finish());

        String defaultTab = getIntent().getStringExtra("intent_key_default_tab");
        // A missing or unknown tab name matches nothing and leaves page 0; passing false skips the
        // scroll animation.
        for (int i = 0; i < TABS.length; i++) {
            if (TextUtils.equals(TABS[i], defaultTab)) {
                viewPager.setCurrentItem(i, false);
            }
        }
        // Logged after the jump, so it names the tab actually shown.
        AnalyticsTracker.logEvent("store_showed", "tab", TABS[viewPager.getCurrentItem()]);
    }

    /**
     * The position is an index into TABS.
     */
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    public NativeAdManager getNativeAdManager() {
        return nativeAdManager;
    }

    /**
     * The native ad for a tab's ad slot; null while none has loaded, and the slot stays empty.
     */
    @Override
    public AdView getAdView() {
        return null;
    }
}
