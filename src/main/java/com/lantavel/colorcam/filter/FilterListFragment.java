/*
 * Shows filters as a horizontal RecyclerView whose item width is set so about 5.5 or 6.5 items fit
 * across the screen, and whose smooth scrolls centre the target item. Arguments from newInstance
 * choose the filter selected at start and a display mode, where showIn 2 switches to edit-page
 * sizes and background. onAttach picks the selection listener and source tag, and onCreateView
 * hands both to the FilterAdapter once. While the view exists, the fragment listens for download
 * results and "notification_insert_filter_finish" broadcasts, and refreshes or selects the rows
 * whose name matches.
 */
package com.lantavel.colorcam.filter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.CameraFragment;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.fragment.AnimatedFragment;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterListFragment extends AnimatedFragment {
    /**
     * Set in onAttach and cleared in onDetach, but the adapter receives it only once, in
     * onCreateView.
     */
    private FilterAdapter.OnFilterSelectedListener listener;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;

    private ArrayList<FilterInfo> filterInfos;

    /**
     * Read from the arguments in onCreateView. It is also passed to the adapter as its selection
     * mode.
     */
    private int     showIn;
    private boolean showTitle;

    private int bottomPadding;
    private boolean enabled    = false;

    /**
     * Any callbacks or messages queued on it are all removed in onDestroy.
     */
    private Handler handler           = new Handler();
    // 这个变量决定了上下的item padding 的大小
    private int     itemPadding       = 0;
    /**
     * Stays 0 unless showIn is 2. It is given to the adapter as the store margin.
     */
    private int     newTagTopMargin   = 0;
    /**
     * Empty until onAttach sets "camera" or "edit". It is passed to the adapter together with
     * listener.
     */
    private String  source            = "";

    /**
     * Filter的下载
     */
    private FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onSizeReceived(StickerFile stickerFile, long totalSize) {

        }

        @Override
        public void onCancelled(StickerFile stickerFile) {

        }

        @Override
        public void onSucceeded(StickerFile stickerFile) {
            // Every row whose name equals the downloaded file's name is marked visited under
            // "filter" and redrawn; the loop has no break, so duplicate names are each handled.
            String filterName = stickerFile.getName();
            for (int i = 0; i < filterInfos.size(); i++) {
                if (TextUtils.equals(filterInfos.get(i).getName(), filterName)) {
                    CameraNewMarkUtil.markVisited("filter", filterName);
                    adapter.notifyItemChanged(i);
                }
            }
        }

        @Override
        public void onProgress(StickerFile stickerFile, float progress) {

        }

        @Override
        public void onFailed(StickerFile stickerFile) {
            // Matching rows are only redrawn here and are not marked visited.
            String filterName = stickerFile.getName();
            for (int i = 0; i < filterInfos.size(); i++) {
                if (TextUtils.equals(filterInfos.get(i).getName(), filterName)) {
                    adapter.notifyItemChanged(i);
                }
            }
        }

        @Override
        public void onStarted(StickerFile stickerFile) {

        }
    };

    /**
     * For an insert-finish broadcast, each matching row is selected through the adapter when its
     * name is the last pending name, and is otherwise just redrawn.
     */
    private NotificationObserver notificationListener = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle data) {
            if (TextUtils.equals("notification_insert_filter_finish", name) && data != null) {
                String filterName = data.getString("key_filter_name");
                for (int i = 0; i < filterInfos.size(); i++) {
                    if (TextUtils.equals(filterInfos.get(i).getName(), filterName)) {
                        if (TextUtils.equals(filterName, getLastFilterName())) {
                            adapter.selectFilter(filterInfos.get(i));
                        } else {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns the newest entry of the adapter's pending names, or null when there are none.
     */
    private String getLastFilterName() {
        List<String> names = adapter.getPendingNames();
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    /**
     * Defaults showIn to 1.
     */
    public static FilterListFragment newInstance(String filter) {
        return newInstance(filter, 1);
    }

    public static FilterListFragment newInstance(String filter, int showIn) {
        FilterListFragment fragment = new FilterListFragment();
        Bundle args = new Bundle();
        // A null filter leaves the key out, so onCreateView's getString returns null and falls
        // back to the entry at index 1.
        if (null != filter) {
            args.putString("filterInfo", filter);
        }
        args.putInt("filterShowIn", showIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is fetched once per instance, and the adapter, both listeners and the index
        // lookups all use it, so positions agree across them.
        filterInfos = FilterManager.getFilterInfosWithOriginal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String defaultFilterName = getArguments().getString("filterInfo");
        // The fallback needs at least two entries. With fewer, the name stays null and
        // indexOfFilter yields 0.
        if (defaultFilterName == null && filterInfos != null && filterInfos.size() > 1) {
            defaultFilterName = filterInfos.get(1).getName();
        }
        showIn = getArguments().getInt("filterShowIn");

        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
        // Setting a click listener, even a null one, makes the root clickable, so taps on its
        // empty space are consumed instead of reaching views underneath.
        view.setOnClickListener(null);
        // bottomPadding is 0 unless setBottomPadding was called before this view was created.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
        if (showTitle) {
            view.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.filter_list_View);

        int spacing = (int) getResources().getDimension(R.dimen.filter_item_column_space);
        if (showIn == 2) {
            view.setBackgroundResource(R.color.colorPrimary);
            recyclerView.setPadding(0,
                    AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.filter_recycler_view_padding_vertical_in_edit_page),
                    0,
                    AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.filter_recycler_view_padding_vertical_in_edit_page));
            itemPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_item_top_bottom_padding);
            newTagTopMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.filter_item_store_new_tag_top_edit);
            recyclerView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_bar_upper_menus_layout_height);
            spacing = (int) getResources().getDimension(R.dimen.filter_item_column_space_in_edit_page);
        }

        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Phones show 6.5 items in landscape and 5.5 in portrait, and tablets always show 5.5.
        float showCount = orientation == Configuration.ORIENTATION_LANDSCAPE ? 6.5F : 5.5F;
        showCount = getActivity().getResources().getBoolean(R.bool.isTablet) ? 5.5F : showCount;

        // Math.round(5.5) is 6, so portrait reserves six 6dp gaps. At 3x density: padding 108,
        // 55dp is 165, and width 1080 gives (1080 - 108 - 165) / 5.5 = 146.7, truncated to 146.
        int padding = Math.round(showCount) * DisplayUtils.dpToPx(6F);
        int itemWidth = (int) ((getActivity().getResources().getDisplayMetrics().widthPixels - padding - DisplayUtils.dpToPx(55F)) / showCount);

        CenterLayoutManager layoutManager = new CenterLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpaceItemDecoration(spacing, spacing * 4));
        // With no item animator, the notifyItemChanged calls from the listeners redraw rows
        // without change animations.
        recyclerView.setItemAnimator(null);

        adapter = new FilterAdapter(getActivity());
        adapter.setItemWidth(itemWidth);
        adapter.setItemPadding(itemPadding);
        adapter.setStoreMargin(newTagTopMargin);
        adapter.setSelectedFilterName(defaultFilterName);
        adapter.setFilters(filterInfos);
        adapter.setSelectionMode(showIn);
        adapter.setListener(listener, source);
        recyclerView.setAdapter(adapter);
        // Goes through CenterLayoutManager, so the chosen filter ends up centred; an unknown name
        // scrolls to position 0.
        recyclerView.smoothScrollToPosition(indexOfFilter(defaultFilterName));

        // Removed again both in onDestroyView and in onDestroy.
        com.tormerio.commons.notification.NotificationCenter.addObserver("notification_insert_filter_finish", notificationListener);

        // onDestroyView() removes the listeners by iterating filterInfos again, so the list must not be
        // replaced in between.
        for (FilterInfo filterInfo : filterInfos) {
            // One registration per filter, keyed by the download key built from the filter's name.
            FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forFilter(filterInfo.getName()), downloadListener);
        }
        return view;
    }

    /**
     * Returns the position of the first entry whose name equals filterName, or 0 when none does.
     * TextUtils.equals treats two nulls as equal.
     */
    private int indexOfFilter(String filterName) {
        for (FilterInfo info : filterInfos) {
            if (TextUtils.equals(info.getName(), filterName)) {
                return filterInfos.indexOf(info);
            }
        }
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        // A CameraFragment from getParentFragment() takes priority with source "camera". Otherwise an activity
        // implementing the listener is used with source "edit". If neither applies, listener stays
        // null.
        if (parentFragment != null && parentFragment instanceof CameraFragment) {
            // The cast requires CameraFragment to implement
            // FilterAdapter.OnFilterSelectedListener.
            listener = (FilterAdapter.OnFilterSelectedListener) parentFragment;
            source = "camera";
        }

        if (null == listener && getActivity() instanceof FilterAdapter.OnFilterSelectedListener) {
            listener = (FilterAdapter.OnFilterSelectedListener) getActivity();
            source = "edit";
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Removes the observer by notification name, as well as by observer in onDestroyView.
        com.tormerio.commons.notification.NotificationCenter.removeObserverForName("notification_insert_filter_finish", notificationListener);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        com.tormerio.commons.notification.NotificationCenter.removeObserver(notificationListener);
        for (FilterInfo filterInfo : filterInfos) {
            FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forFilter(filterInfo.getName()), downloadListener);
        }
        super.onDestroyView();
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * Does nothing before the view is created (adapter null) or when the list does not contain
     * filterInfo by equals. notifyDataSetChanged redraws every row so the old and new selection
     * both update.
     */
    public void scrollToFilter(FilterInfo filterInfo) {
        if (null != adapter && filterInfos.contains(filterInfo)) {
            adapter.setSelectedFilterName(filterInfo.getName());
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(filterInfos.indexOf(filterInfo));
        }
    }

    /**
     * Only smooth scrolling is changed: every target is scrolled to the centre instead of just
     * into view.
     */
    public static class CenterLayoutManager extends LinearLayoutManager {


        public CenterLayoutManager(Context context) {
            super(context);
        }

        public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class CenterSmoothScroller extends LinearSmoothScroller {

            CenterSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the shift that puts the view's centre on the box's centre, ignoring
                // snapPreference. Box 0..1000 and view 100..300 give 500 - 200 = 300.
                return (boxEnd - boxStart) / 2 + boxStart - ((viewEnd - viewStart) / 2 + viewStart);
            }
        }
    }

    /**
     * Gives every item sideSpacing on both sides and widens the gaps around the first two
     * positions.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int sideSpacing;
        private int itemSpacing;

        public SpaceItemDecoration(int sideSpacing, int itemSpacing) {
            this.sideSpacing = sideSpacing;
            this.itemSpacing = itemSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = sideSpacing;
            outRect.right = sideSpacing;

            // A view with no adapter position gets -1 here and keeps the default offsets.
            int position = parent.getChildAdapterPosition(view);

            // 前两个item使用额外的间距
            if (position == 1) {
                outRect.right = itemSpacing;
            }

            // With spacing 10 (itemSpacing 40): item 0 gets left 25 and right 30, item 1 gets left
            // 10 and right 40, and later items get 10 on each side.
            if (position == 0) {
                outRect.left = (int) (itemSpacing * 2.5);
                outRect.right = itemSpacing * 3;
            }
        }
    }
}
