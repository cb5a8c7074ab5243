/*
 * Adapter for a list of FilterInfo entries that renders each one as a filter thumbnail, a header
 * or a store entry, picking the row kind from the entry's type. Binding a filter row starts an
 * asynchronous preview load through Universal Image Loader. It marks the row by comparing against
 * selectedFilterName and shows a download, unlock or progress indicator based on
 * FilterDownloadUtils and the entry's flags. A click on an available filter goes through
 * selectFilter, which moves the highlight and calls the listener. A click on any other filter
 * requests its download and refreshes the list when that succeeds. setFilters must run before the
 * RecyclerView asks for the item count, because getItemCount reads the list directly.
 */
package com.lantavel.colorcam.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.view.HeaderItemView;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A store click calls this with a null filter and isClickOnStore true. A filter click always
     * passes the filter with false.
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected(FilterInfo filter, boolean isClickOnStore);
    }

     /**
      * Caches the child views of the filter_item layout; only view type 1 rows get this holder.
      */
     class FilterViewHolder extends RecyclerView.ViewHolder {

        final ImageView selectionImage;
        final ImageView selectedBg;
        ImageView newMark;
        final ImageView thumbnail;
        ImageView adjustImage;
        TextView nameText;
        ViewGroup root;
        ImageView downloadIcon;
        ProgressBar downloadingProgress;
        ImageView adjustBg;
        ImageView unlockIcon;

        FilterViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.filter_thumbnail_image);
            nameText = (TextView) view.findViewById(R.id.filter_thumb_name);
            root = (ViewGroup) view.findViewById(R.id.filter_root);
            selectionImage = (ImageView) view.findViewById(R.id.filter_thumbnail_selection_image);
            selectedBg = (ImageView) view.findViewById(R.id.filter_selected_bg);
            adjustBg = (ImageView) view.findViewById(R.id.filter_adjust_bg);
            adjustImage = (ImageView) view.findViewById(R.id.adjust_image);
            downloadIcon = (ImageView) view.findViewById(R.id.filter_download_icon);
            downloadingProgress = (ProgressBar) view.findViewById(R.id.filter_downloading_image);
            unlockIcon = (ImageView) view.findViewById(R.id.filter_unlock_feature_icon);
            newMark = (ImageView) view.findViewById(R.id.filter_new_mark_image);
        }
    }

    /**
     * Positions index this list directly, and each entry's type decides which of the three row
     * kinds it becomes.
     */
    private List<FilterInfo> filterInfos;
    private OnFilterSelectedListener listener;
    /**
     * Not used for display; it is only passed through to requestDownload.
     */
    private String filterDirectory;
    /**
     * Selection is tracked by name rather than by position, so it still applies after setFilters
     * reorders the list; null means no row is highlighted.
     */
    private String selectedFilterName;
    /**
     * Memory and disk caching let rows that are rebound while scrolling reuse previews that were
     * already loaded.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    /**
     * Only read in onCreateViewHolder, so it must be set before rows are created; holders that
     * already exist keep their old width.
     */
    private int itemWidth;
    private Activity activity;
    private final int blankValue = 0, oneValue = 1;
    private int lastAction = -1;
    /**
     * Every click on a filter that is not selected appends its name here, duplicates included.
     */
    private List<String> pendingNames;
    private int itemPadding = 0;
    private int storeMargin = 0;
    /**
     * The value 1 puts the adapter in selection mode, where the selected row shows the selection
     * image instead of the adjust image.
     */
    private int selectionMode = 0;

    FilterAdapter(Activity activity) {
        this.activity = activity;
        pendingNames = new ArrayList<>();
    }

    public void setListener(OnFilterSelectedListener listener, String filterDirectory) {
        this.listener = listener;
        this.filterDirectory = filterDirectory;
    }

    public void setSelectedFilterName(String selectedFilterName) {
        this.selectedFilterName = selectedFilterName;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    public void setStoreMargin(int v) {
        storeMargin = v;
    }

    /**
     * Throws if setFilters has not been called yet, since the list field starts out null.
     */
    @Override
    public int getItemCount() {
        return filterInfos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        // Store entry. The binding only ever turns the new-mark badge on; it is hidden locally
        // when the entry is clicked.
        if (type == 3) {
            final ImageView newMarkView = (ImageView) holder.itemView.findViewById(R.id.filter_store_new_mark_iv);
            if (CameraNewMarkUtil.hasNewMarkElements("filter")) {
                newMarkView.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStoreItemClicked();

                    if (newMarkView.getVisibility() == View.VISIBLE) {
                        newMarkView.setVisibility(View.GONE);
                    }
                }
            });
        } else if (type == 1) {
            final FilterViewHolder filterHolder = (FilterViewHolder) holder;
            final FilterInfo info = filterInfos.get(position);
            // Clears the drawable first so a recycled holder does not show the previous filter's
            // preview while the new one loads.
            filterHolder.thumbnail.setImageDrawable(null);
            if (CameraNewMarkUtil.isNew("filter", info.getName())) {
                filterHolder.newMark.setVisibility(View.VISIBLE);
            } else {
                filterHolder.newMark.setVisibility(View.GONE);
            }
            String displayName;
            int bgColor;

            // Type 100 is the original, unfiltered entry, which gets a fixed label and a resource
            // color. Other entries parse their color string, and Color.parseColor throws
            // IllegalArgumentException if that string is not a valid color.
            if (info.getType() == 100) {
                displayName = "Original";
                bgColor = AppContext.getInstance().getResources().getColor(R.color.filter_origin_color);
            } else {
                displayName = info.getName();
                bgColor = Color.parseColor(info.getColor());
            }
            filterHolder.nameText.setText(displayName);

            filterHolder.nameText.setBackgroundColor(bgColor);

            // The listener paints a placeholder color on the thumbnail background while loading
            // and removes it once the bitmap arrives; a failed or cancelled load leaves the
            // placeholder in place.
            ImageLoader.getInstance().displayImage(
                    info.getPreviewPath(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(filterHolder.thumbnail), displayOptions,
                    new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            view.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.filter_loading_placeholder));
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View arg1, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            view.setBackgroundDrawable(null);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                    });

            // The selected row's background takes the same color as its label. The original entry,
            // or any entry in selection mode, shows the selection image. Other selected entries
            // show the adjust image, and the selection image becomes INVISIBLE so it still keeps
            // its space.
            if (selectedFilterName != null && selectedFilterName.equals(info.getName())) {
                filterHolder.selectedBg.setVisibility(View.VISIBLE);
                filterHolder.selectedBg.setBackgroundColor(bgColor);
                if (info.getType() == 100 || isInSelectionMode()) {
                    filterHolder.adjustImage.setVisibility(View.GONE);
                    filterHolder.selectionImage.setVisibility(View.VISIBLE);
                } else {
                    filterHolder.adjustImage.setVisibility(View.VISIBLE);
                    filterHolder.selectionImage.setVisibility(View.INVISIBLE);
                }
            } else {
                filterHolder.selectionImage.setVisibility(View.GONE);
                filterHolder.selectedBg.setVisibility(View.GONE);
                filterHolder.adjustImage.setVisibility(View.GONE);
            }

            // state 2 selects the filter on click, any other state starts the download
            int filterState;
            // A filter whose download is running is state 1, which shows the spinner. Like state
            // 0, a click on it goes to requestDownload.
            if (FilterDownloadUtils.isDownloading(FilterDownloadUtils.forFilter(info.getName()))) {
                filterState = 1;
                filterHolder.downloadIcon.setVisibility(View.GONE);
                filterHolder.unlockIcon.setVisibility(View.GONE);
                filterHolder.downloadingProgress.setVisibility(View.VISIBLE);
            } else if (info.isAvailable()) {
                filterState = 2;
                filterHolder.downloadIcon.setVisibility(View.GONE);
                filterHolder.unlockIcon.setVisibility(View.GONE);
                filterHolder.downloadingProgress.setVisibility(View.GONE);
            } else {
                // The unlock icon replaces the download icon in three cases: the entry needs a
                // newer version and that unlock is enabled, the entry is a downloadable app, or it
                // unlocks by rating and rate unlock is enabled.
                if ((info.isNeedNewVersionToUnlock() && ExitPromptHelper.isNewVersionUnlockEnabled()) || info.isDownloadableApp() || (info.isUnlockByRate() && ExitPromptHelper.isRateUnlockEnabled())) { //set filter icons.
                    filterHolder.downloadIcon.setVisibility(View.INVISIBLE);
                    filterHolder.unlockIcon.setVisibility(View.VISIBLE);
                } else {
                    filterHolder.downloadIcon.setVisibility(View.VISIBLE);
                    filterHolder.unlockIcon.setVisibility(View.GONE);
                }
                filterHolder.downloadingProgress.setVisibility(View.GONE);
                filterState = 0;
            }

            // Copied into a final variable so the click listener sees the state computed at bind
            // time.
            final int filterItemType = filterState;
            filterHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already selected calls the listener again, for
                    // example to adjust the filter, except for the original entry.
                    if (selectedFilterName != null && selectedFilterName.equals(info.getName())) {
                        if (info.getType() != 100 && listener != null) {
                            listener.onFilterSelected(info, false);
                        }
                    } else {
                        pendingNames.add(info.getName());
                        lastAction = 0;
                        if (filterItemType == 2) {
                            selectFilter(info);
                        } else {
                            // The download request reuses the preview currently on screen, or the
                            // default icon if the preview has not loaded yet.
                            Drawable drawable = filterHolder.thumbnail.getDrawable();
                            FilterDownloadUtils.requestDownload(activity,
                                    FilterDownloadUtils.forFilter(info.getName()),
                                    drawable == null ? ContextCompat.getDrawable(activity, R.drawable.filter_download_default_icon) : drawable,
                                    new FilterDownloadUtils.DownloadCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // A full refresh makes every row recompute its state,
                                            // so the finished filter moves from the spinner to
                                            // available.
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }

                                        @Override
                                        public void onCancelled(boolean b) {
                                        }
                                    }, filterDirectory, false);
                            // Rebinds this row right away so isDownloading is now true and the
                            // spinner shows. The position is the one captured at bind time.
                            notifyItemChanged(position);
                        }
                        // Logged for every click on a filter that is not selected, whether it
                        // selects the filter or starts a download.
                        AnalyticsTracker.logEvent("filter_click", "filterName", info.getDisplayName());
                    }
                }
            });
        }
    }

    /**
     * Returns the field itself rather than a copy, so callers see later additions and can clear
     * the list.
     */
    public List<String> getPendingNames() {
        return pendingNames;
    }

    private void onStoreItemClicked() {
        if (listener != null) {
            listener.onFilterSelected(null, true);
        }
    }

    /**
     * The highlight only moves when the name differs. The listener is called either way, and an
     * exception thrown by the notify calls is printed rather than passed on. For example, if the
     * selected filter sits at index 2 and the filter at index 5 is chosen, rows 2 and 5 are
     * rebound.
     */
    void selectFilter(FilterInfo info) {
        if (selectedFilterName == null || !selectedFilterName.equals(info.getName())) {
            // The old index has to be looked up before the name is overwritten, or the previous
            // row would keep its highlight.
            int lastIndex = indexOfFilter(selectedFilterName);
            selectedFilterName = info.getName();
            int curIndex = indexOfFilter(selectedFilterName);
            try {
                if (lastIndex >= 0) {
                    notifyItemChanged(lastIndex);
                }
                notifyItemChanged(curIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.onFilterSelected(info, false);
        }
    }

    /**
     * Linear search by name that returns the first match. It returns -1 for a null name, for a
     * null or empty list and when nothing matches.
     */
    private int indexOfFilter(String filterName) {
        if (filterName != null && filterInfos != null && filterInfos.size() > 0) {
            for (int i = 0; i < filterInfos.size(); ++i) {
                if (filterName.equals(filterInfos.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Type 1 rows are itemWidth wide, with itemPadding as top and bottom margin. Type 2 wraps a
     * new HeaderItemView. Type 3 inflates the store entry.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        lastAction = 0;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);
            FilterViewHolder fvh = new FilterViewHolder(v);
            fvh.itemView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            ((FrameLayout.LayoutParams) fvh.itemView.getLayoutParams()).setMargins(0, itemPadding, 0, itemPadding);
            holder = fvh;
        } else if (viewType == 2) {
            HeaderItemView headerView = new HeaderItemView(parent.getContext());
            holder = new RecyclerView.ViewHolder(headerView) {
            };
            headerView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            headerView.setPadding(0, itemPadding, 0, itemPadding);
        } else if (viewType == 3) {
            holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_store_item, parent, false)) {
            };
            // With a zero storeMargin the layout's own margins stay. Otherwise all four margins of
            // the badge are replaced: top becomes storeMargin and the rest become 0.
            if (storeMargin != 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.findViewById(R.id.filter_store_new_mark_iv).getLayoutParams();
                layoutParams.setMargins(0, storeMargin, 0, 0);
                holder.itemView.findViewById(R.id.filter_store_new_mark_iv).setLayoutParams(layoutParams);
            }
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Without a list, the position is treated as a filter row.
        if (filterInfos == null || position > filterInfos.size()) {
            return 1;
        }

        // 101 is the store entry, 999 the header entry, the rest are filters
        FilterInfo info = filterInfos.get(position);
        int type = info.getType();
        // The returned values 1, 2 and 3 match the branches in onCreateViewHolder.
        // onBindViewHolder has no branch for 2, so header rows get nothing bound.
        switch (type) {
            case 101:
                return 3;
            case 999:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Keeps the caller's list without copying it and rebinds every row.
     */
    public void setFilters(List<FilterInfo> filterInfos) {
        this.filterInfos = filterInfos;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so the new mode only shows on rows that are bound afterwards.
     */
    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    private boolean isInSelectionMode() {
        return selectionMode == 1;
    }

}
