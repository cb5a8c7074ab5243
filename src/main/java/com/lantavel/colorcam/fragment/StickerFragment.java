/*
 * Shows sticker groups as a horizontal tab strip over a ViewPager with one page per group, plus a
 * store button that carries a "new" mark. Tabs and pages stay in step: a tab click moves the
 * pager, and a page change scrolls to and highlights the tab. The group list is read from
 * StickerManager's recent groups on create, and reloaded on "sticker_update_finish", after which
 * the group that was showing is reselected by name. setCategoryVisible slides the content block in
 * or out, cancelling an opposite animation still in flight; the whole root slides in when the view
 * is created and whenever the fragment is unhidden.
 */
package com.lantavel.colorcam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.sticker.StickerPagerAdapter;
import com.lantavel.colorcam.sticker.StickerTabAdapter;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.SlideAnimations;

import java.util.List;

/**
 * 贴纸选择，如果启动贴纸选择器，则用这个，它提供了一个动画
 */
public class StickerFragment extends Fragment implements StickerTabAdapter.OnTabClickListener {

    /**
     * Null until onCreateView, so the animation methods and setCategoryVisible need the view to
     * exist.
     */
    private View                rootView;
    private ImageView           storeButton;
    private ImageView           storeNewMarkView;
    private RecyclerView        tabRecyclerView;
    private ViewPager           viewPager;
    private StickerTabAdapter   tabAdapter;
    private StickerPagerAdapter stickerPagerAdapter;

    private Animation rootAnimation;
    /**
     * showAnimation and hideAnimation are tested with isAnimationRunning so that a slide is
     * neither restarted nor run against one in progress. hideAnimation is reset to null when it
     * ends.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Both adapters receive this same list, so a tab index and a page index name the same group.
     */
    private List<StickerGroup> stickerGroups;

    /**
     * Reacts only to "sticker_update_finish" with a non-null bundle. It is added in onCreateView
     * and removed in onDestroyView().
     */
    private NotificationObserver stickerUpdateListener = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle data) {
            if (TextUtils.equals(name, "sticker_update_finish") && data != null) {
                onStickersUpdated(data);
            }
        }
    };

    private void onStickersUpdated(DataBundle data) {
        // The shown group is taken from the old list before it is replaced, using index 0 when the
        // pager does not exist yet; this needs the old list to be non-empty.
        StickerGroup currentGroup = stickerGroups.get(viewPager == null ? 0 : viewPager.getCurrentItem());
        stickerGroups = StickerManager.getInstance().getRecentGroups();
        if (tabAdapter != null) {
            tabAdapter.setGroups(stickerGroups);
        }
        if (stickerPagerAdapter != null) {
            stickerPagerAdapter.setGroups(stickerGroups);
        }
        // Matching is by name, so the group is found again even if the reloaded list holds another
        // instance or position. If no name matches, the selection stays as the adapters set it.
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (currentGroup.getName().equals(stickerGroups.get(i).getName())) {
                selectGroup(stickerGroups.get(i));
                break;
            }
        }
    }

    public static StickerFragment newInstance(boolean shiftLayout, int entryFrom, StickerGroup group) {
        StickerFragment fragment = new StickerFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("sticker_shift_layout", shiftLayout);
        bundle.putParcelable("sticker_group", group);
        bundle.putInt("entry_from", entryFrom);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stickerGroups = StickerManager.getInstance().getRecentGroups();
    }

    @Override
    public void onHiddenChanged(boolean value) {
        // A false value means the fragment is shown again, so the content block is revealed and
        // the root slides in.
        if (!value) {
            setCategoryVisible(true);
            playRootAnimation(SlideAnimations.createSlideInFromBottom(200));
        }
        super.onHiddenChanged(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout_ attributes on the layout's root element are not
        // applied.
        rootView = View.inflate(getContext(), R.layout.fragment_sticker, null);

        initViews(rootView);
        playRootAnimation(SlideAnimations.createSlideInFromBottom(200));

        // This is paired with removeObserver in onDestroyView().
        com.tormerio.commons.notification.NotificationCenter.addObserver("sticker_update_finish", stickerUpdateListener);

        return rootView;
    }

    private void initViews(View root) {
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // behind the panel.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        storeButton = (ImageView) root.findViewById(R.id.sticker_store_iv);
        storeNewMarkView = (ImageView) root.findViewById(R.id.sticker_store_new_mark_iv);
        updateStoreNewMark();

        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry point given to newInstance is forwarded to the store, which opens on
                // its sticker tab.
                int entryFrom = getArguments().getInt("entry_from");
                Intent intent = new Intent(getActivity(), StoreActivity.class);
                intent.putExtra("entry_from", entryFrom);
                intent.putExtra("intent_key_default_tab", "tab_sticker");
                startActivity(intent);

                // The mark is hidden at once when the store opens. onResume() re-checks it afterwards.
                if (storeNewMarkView.getVisibility() == View.VISIBLE) {
                    storeNewMarkView.setVisibility(View.GONE);
                }
            }
        });

        tabRecyclerView = (RecyclerView) root.findViewById(R.id.sticker_group_tab_recycler_view);
        tabRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false));
        tabAdapter = new StickerTabAdapter(stickerGroups, this);
        tabRecyclerView.setAdapter(tabAdapter);

        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Scrolling the tab strip keeps the tab for the new page on screen before it is
                // highlighted.
                tabRecyclerView.getLayoutManager().scrollToPosition(position);
                tabAdapter.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        boolean shiftLayout = getArguments().getBoolean("sticker_shift_layout", false);
        stickerPagerAdapter = new StickerPagerAdapter(getChildFragmentManager(), stickerGroups, shiftLayout);
        viewPager.setAdapter(stickerPagerAdapter);

        // indexOf uses equals, so the argument group is found in the freshly loaded list only if
        // it is equal to one of its entries.
        StickerGroup group = getArguments().getParcelable("sticker_group");
        if (group != null) {
            tabAdapter.setSelectedIndex(stickerGroups.indexOf(group));
            viewPager.setCurrentItem(stickerGroups.indexOf(group));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the store, so the mark hidden on click
        // is shown again if new elements remain.
        updateStoreNewMark();
    }

    /**
     * 更新store按钮的new小图标
     */
    private void updateStoreNewMark() {
        if (CameraNewMarkUtil.hasNewMarkElements("sticker")) {
            storeNewMarkView.setVisibility(View.VISIBLE);
        } else {
            storeNewMarkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        com.tormerio.commons.notification.NotificationCenter.removeObserver(stickerUpdateListener);
    }

    @Override
    public void onTabClicked(int position) {
        // Tapping a tab also brings back a hidden content block.
        viewPager.setCurrentItem(position);
        setCategoryVisible(true);
    }

    public void setCategoryVisible(boolean visible) {
        if (visible) {
            // A show starts only when the block is hidden or mid-hide, and not already showing.
            // The pager is made visible first, because the hide's end handler sets it to GONE.
            if ((isCategoryHidden() || isAnimationRunning(hideAnimation)) && !isAnimationRunning(showAnimation)) {
                viewPager.setVisibility(View.VISIBLE);
                if (isAnimationRunning(hideAnimation)) {
                    // The listener is removed before cancel, because cancelling fires
                    // onAnimationEnd, which would set the pager back to GONE.
                    hideAnimation.setAnimationListener(null);
                    hideAnimation.cancel();
                    hideAnimation = null;
                    rootView.findViewById(R.id.ll_category_content).clearAnimation();
                }
                showAnimation = SlideAnimations.createSlideInFromBottom(200);
                rootView.findViewById(R.id.ll_category_content).startAnimation(showAnimation);
            }
        } else {
            // A hide starts only when the block is visible and not already hiding; a show in
            // flight is cancelled first.
            if (!isCategoryHidden() && !isAnimationRunning(hideAnimation)) {
                if (isAnimationRunning(showAnimation)) {
                    showAnimation.cancel();
                    showAnimation = null;
                    rootView.findViewById(R.id.ll_category_content).clearAnimation();
                }
                hideAnimation = SlideAnimations.createSlideOutToBottom(200);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The pager disappears only after the slide-out finishes, so it stays
                        // visible while it animates.
                        viewPager.setVisibility(View.GONE);
                        hideAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                rootView.findViewById(R.id.ll_category_content).startAnimation(hideAnimation);
            }
        }
    }

    public void playRootAnimation(Animation anim) {
        rootAnimation = anim;
        rootView.startAnimation(anim);
    }

    /**
     * A null or finished animation counts as not running.
     */
    private boolean isAnimationRunning(Animation animation) {
        return animation != null && !animation.hasEnded();
    }

    /**
     * The hidden state is read only from the pager's visibility, although the slides animate
     * ll_category_content.
     */
    public boolean isCategoryHidden() {
        return viewPager.getVisibility() == View.GONE;
    }

    /**
     * Does nothing before the views exist. A group not in the list gives index -1.
     */
    public void selectGroup(StickerGroup group) {
        if (tabAdapter != null) {
            tabAdapter.setSelectedIndex(stickerGroups.indexOf(group));
            viewPager.setCurrentItem(stickerGroups.indexOf(group));
        }
    }
}
