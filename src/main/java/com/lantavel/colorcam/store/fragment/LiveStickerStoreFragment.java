/*
 * Live sticker store page: a horizontal tab strip of groups above a pager with one page per group,
 * both built from the same LiveStickerManager list so tab index and page index match. Swiping to a
 * page scrolls to and selects its tab, and tapping a tab moves the pager.
 */
package com.lantavel.colorcam.store.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.livesticker.LiveStickerGroup;
import com.lantavel.colorcam.livesticker.LiveStickerManager;
import com.lantavel.colorcam.store.adapter.LiveStickerGroupAdapter;
import com.lantavel.colorcam.store.adapter.LiveStickerPagerAdapter;
import com.tormerio.keyboardutils.view.ViewPager;

import java.util.List;

public class LiveStickerStoreFragment extends BaseStoreFragment implements LiveStickerGroupAdapter.TabSelectListener {

    private RecyclerView tabRecyclerView;
    private ViewPager viewPager;

    private List<LiveStickerGroup> liveStickerGroups;
    private LiveStickerGroupAdapter tabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation and shared by both adapters; they must keep the same
        // order and size for the index mapping to hold.
        liveStickerGroups = LiveStickerManager.getInstance().getGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_sticker_group_store, container, false);
        tabRecyclerView = (RecyclerView) view.findViewById(R.id.store_live_sticker_group_tab_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        tabRecyclerView.setLayoutManager(layoutManager);
        tabAdapter = new LiveStickerGroupAdapter(liveStickerGroups, this);
        tabRecyclerView.setAdapter(tabAdapter);
        tabRecyclerView.addItemDecoration(new LiveStickerMarginDecoration());
        // Pages are child fragments, so they go through this fragment's child manager and their
        // lifecycle follows this fragment.
        LiveStickerPagerAdapter fragmentPagerAdapter = new LiveStickerPagerAdapter(getChildFragmentManager(), liveStickerGroups);
        viewPager = (ViewPager) view.findViewById(R.id.store_live_sticker_group_view_pager);
        viewPager.setAdapter(fragmentPagerAdapter);
        // Page changes are mirrored onto the tab strip through onPageSelected(position), and tab clicks reach
        // the pager through onTabClick. Both paths use the same index.
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Scrolls first so the tab is on screen, then marks it selected.
                tabRecyclerView.getLayoutManager().scrollToPosition(position);
                tabAdapter.selectTab(position);
            }
        });
        return view;
    }

    @Override
    public void show() {
        super.show();
        AnalyticsTracker.logEvent("liveStickerStorePageShowed");
    }

    @Override
    public void onTabClick(int tabIndex) {
        // tabIndex is used directly as the page index, relying on the shared list order.
        viewPager.setCurrentItem(tabIndex);
    }

    /**
     * Gives only the first tab a left margin: position 0 gets margin and positions 1 and up get 0,
     * so the strip starts inset while the tabs stay adjacent.
     */
    private class LiveStickerMarginDecoration extends RecyclerView.ItemDecoration {

        private int margin;

        LiveStickerMarginDecoration() {
            // getDimension returns pixels as a float; the cast truncates it.
            margin = (int) getResources().getDimension(R.dimen.live_sticker_rv_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            outRect.left = position == 0 ? margin : 0;
        }

    }
}
