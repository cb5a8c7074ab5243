/*
 * Hosts a row of group tabs above a pager of group pages, and passes sticker choices and apply
 * events from those pages on to its own parent. The current selection lives in this fragment's
 * arguments under "live_sticker_selected". newInstance seeds it, onLiveStickerChosen and
 * setSelectedSticker overwrite it, and the cancel button and onApply clear it. On resume, on a
 * page change and on an explicit selection, the stored sticker is pushed to the matching page
 * through setChildSelection. A tab click moves the pager, and a pager move updates the tab
 * highlight.
 */
package com.lantavel.colorcam.livesticker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.fragment.AnimatedFragment;
import com.lantavel.colorcam.listener.ApplyListener;
import com.lantavel.colorcam.listener.LiveStickerListener;
import com.tormerio.keyboardutils.view.ViewPager;

import java.util.List;

public class LiveStickerPagerFragment extends AnimatedFragment implements LiveStickerListener, ApplyListener, LiveStickerTabAdapter.OnTabSelectedListener  {
    private List<LiveStickerGroup> groups;
    private LiveStickerPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private RecyclerView tabRecyclerView;
    private LiveStickerTabAdapter tabAdapter;

    private LiveStickerListener listener;
    private ApplyListener detailListener;

    public static LiveStickerPagerFragment newInstance(LiveSticker liveSticker) {
        LiveStickerPagerFragment fragment = new LiveStickerPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("live_sticker_selected", liveSticker);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.groups = LiveStickerManager.getInstance().getGroups();
        if (getParentFragment() instanceof LiveStickerListener) {
            listener = (LiveStickerListener) getParentFragment();
        }
        if (getParentFragment() instanceof ApplyListener) {
            detailListener = (ApplyListener) getParentFragment();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_live_sticker_group, container, false);

        // Returning true consumes every touch on the root view, so touches do not pass through to
        // views behind the panel.
        parentView.setOnTouchListener((v,e) -> {
            return true;
        });

        ImageView imgeview = (ImageView) parentView.findViewById(R.id.live_sticker_cancel_image);
        imgeview.setOnClickListener((View v) ->{
            // Only the page now showing is cleared here. Other pages are cleared by
            // onPageSelected when they are shown.
            getArguments().putParcelable("live_sticker_selected", null);
            // Requires the parent to implement ApplyListener; detailListener is not null-checked
            // here.
            detailListener.onApply();
            setChildSelection(null, viewPager.getCurrentItem());
        });

        tabRecyclerView = (RecyclerView) parentView.findViewById(R.id.live_sticker_group_tab_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabRecyclerView.setLayoutManager(layoutManager);
        // This fragment is the tab click listener, and onTabSelected turns a click into a pager
        // move.
        tabAdapter = new LiveStickerTabAdapter(groups, this);
        tabRecyclerView.setAdapter(tabAdapter);

        // The child fragment manager makes each page's getParentFragment() return this fragment,
        // and that is how the pages obtain their LiveStickerListener and ApplyListener.
        pagerAdapter = new LiveStickerPagerAdapter(getChildFragmentManager(), groups);
        viewPager = (ViewPager) parentView.findViewById(R.id.live_sticker_viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step when the page changes by swipe or by code.
                tabRecyclerView.getLayoutManager().scrollToPosition(position);
                tabAdapter.setSelectedPosition(position);
                LiveSticker justSelected =  getArguments().getParcelable("live_sticker_selected");
                // Passes the stored sticker, possibly null, to the newly shown page. When that
                // page already has its adapter, a null clears its selection.
                setChildSelection(justSelected, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records in preferences that this panel has been shown.
        Preferences.getInstance(AppContext.getContext(), "pref_file_live_sticker_fragment")
                .putBoolean("pref_key_live_sticker_fragment_showed", true);
    }

    @Override
    public void onLiveStickerChosen(LiveSticker liveSticker) {
        // Recorded before forwarding so that later page changes and onResume() can reapply it.
        getArguments().putParcelable("live_sticker_selected", liveSticker);
        // Requires the parent to implement LiveStickerListener; listener is not null-checked.
        listener.onLiveStickerChosen(liveSticker);
    }

    @Override
    public void onApply() {
        // Cleared before forwarding, so pages shown later receive null.
        getArguments().putParcelable("live_sticker_selected", null);
        detailListener.onApply();
    }

    @Override
    public void onTabSelected(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveSticker selected =  getArguments().getParcelable("live_sticker_selected");
        if(selected != null) {
            restoreSelection();
        }
    }

    /**
     * Always stored; it is applied now only when isResumed() is true, otherwise it is left for onResume().
     */
    public void setSelectedSticker(LiveSticker liveSticker) {
        getArguments().putParcelable("live_sticker_selected", liveSticker);
        if (isResumed()) {
            restoreSelection();
        }
    }

    /**
     * Groups are matched by name and only the first match is used; with no match nothing changes.
     * A null selection clears the page now showing; other pages are cleared when selected.
     */
    private void restoreSelection() {
        LiveSticker selected = getArguments().getParcelable("live_sticker_selected");
        if (selected != null) {
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                LiveStickerGroup liveStickerGroup = groups.get(groupIndex);
                if (TextUtils.equals(selected.getGroupName(), liveStickerGroup.getName())) {
                    tabAdapter.setSelectedPosition(groupIndex);
                    viewPager.setCurrentItem(groupIndex);
                    setChildSelection(selected, groupIndex);
                    break;
                }
            }
        } else {
            setChildSelection(null, viewPager.getCurrentItem());
        }
    }

    private void setChildSelection(LiveSticker liveSticker, int index) {
        // instantiateItem returns the page already held for that index or builds a new one. A
        // newly built page has no view yet, so its setSelectedSticker keeps the sticker in its own
        // arguments until its onResume.
        LiveStickerDetailFragment fragment = (LiveStickerDetailFragment) pagerAdapter.instantiateItem(viewPager, index);
        if (fragment != null) {
            fragment.setSelectedSticker(liveSticker);
        } else {
            Logger.error("setLiveStickerSelectStateForChildFragment fragment is null");
        }
    }

}
