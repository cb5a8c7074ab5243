/*
 * Turns a list of MaterialInfo entries (filters, stickers and live stickers) into cards. Each card
 * has a preview image, a type tag and one control: a download button, an unlock icon, an apply
 * button or a progress bar. A full bind resolves the entry by type, wires the download, card and
 * apply clicks, and picks the control from the entry's flags. Partial binds, driven by
 * FilterDownloadManager callbacks, only switch which control shows. The shared downloadListener is
 * added by registerListeners and removed by unregisterListeners, and checkStickerHit matches its
 * events to rows by name and category. Downloads start in startDownload, whose callback rebinds
 * every row on success.
 */
package com.lantavel.colorcam.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.store.activity.StoreFilterDetailActivity;
import com.lantavel.colorcam.store.activity.StoreStickerDetailActivity;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

import java.util.Collections;
import java.util.List;

class HotItemAdapter extends RecyclerView.Adapter {

    /**
     * Receives the FilterInfo or StickerGroup when the apply button on a filter or sticker card is
     * tapped; may be null.
     */
    private HomeAdapter.StateListener itemClickListener;

    /**
     * Receives the LiveSticker when the apply button on a live sticker card is tapped; may be
     * null.
     */
    private LiveStickerAdapter.LiveStickerListener liveStickerListener;


    /**
     * Stored by reference from the constructor; positions in this list are the adapter positions
     * passed to notifyItemChanged.
     */
    private List<MaterialInfo> items;

    private Activity activity;
    /**
     * Package-visible and set from outside; it gets onValueChanged(null) after every download
     * finishes, whether or not it succeeded.
     */
    HomeAdapter.ValueListener adapterListener;
    /**
     * Gets onFinished only after a successful download started from a card.
     */
    private FinishListener downloadCallback;
    /**
     * Options with memory and disk caching and EXACTLY scaling; in horizontal mode each full bind
     * replaces them with a copy that adds the loading stub.
     */
    private DisplayImageOptions imageOptions;

    /**
     * The width the horizontal card size is derived from, at 40% of it per card.
     */
    private int containerWidth;

    HotItemAdapter(Activity activity,
                   List<MaterialInfo> hotList,
                   HomeAdapter.StateListener itemClickListener,
                   LiveStickerAdapter.LiveStickerListener liveStickerListener,
                   FinishListener finishListener,
                   int examWidth) {

        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(null)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).cacheOnDisk(true).build();

        items = hotList;
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.liveStickerListener = liveStickerListener;
        this.downloadCallback = finishListener;
        containerWidth = examWidth;
    }

    /**
     * Matches a download event to a row. The names must be equal and the file's category must pair
     * with the row's type: Stickers with Sticker, lookupFilter with Filter, liveStickers with
     * LiveSticker. A file named Pop in category lookupFilter matches a Filter row named Pop but
     * not a Sticker row named Pop, and any other category never matches.
     */
    private boolean checkStickerHit(StickerFile stickerFile, MaterialInfo materialInfo) {
        if (TextUtils.equals(stickerFile.getName(), materialInfo.getName())) {
            String category = stickerFile.getCategory();
            if (TextUtils.equals(category, "Stickers")) {
                if (TextUtils.equals(materialInfo.getMaterialType(), "Sticker")) {
                    return true;
                }
            } else if (TextUtils.equals(category, "lookupFilter")) {
                if (TextUtils.equals(materialInfo.getMaterialType(), "Filter")) {
                    return true;
                }
            } else if (TextUtils.equals(category, "liveStickers")) {
                if (TextUtils.equals(materialInfo.getMaterialType(), "LiveSticker")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One listener instance is shared by every registered key; each callback scans all items, so
     * every row matching the file's name and type updates.
     */
    private FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile stickerFile) {

        }

        @Override
        public void onProgress(StickerFile stickerFile, float progress) {
            // The progress value is boxed as a Float, which never equals the Integer 101 or -1, so
            // the partial bind shows the progress bar.
            for (int i = 0; i < items.size(); i++) {
                MaterialInfo materialInfo = items.get(i);
                if (checkStickerHit(stickerFile, materialInfo)) {
                    notifyItemChanged(i, progress);
                }
            }
        }

        @Override
        public void onSizeReceived(StickerFile stickerFile, long l) {
            // A file that is already enabled gets no update from its size report; otherwise the
            // matching rows switch to the apply button.
            if (stickerFile.isEnabled()) {
                return;
            }

            for (int i = 0; i < items.size(); i++) {
                MaterialInfo materialInfo = items.get(i);
                if (checkStickerHit(stickerFile, materialInfo)) {
                    notifyItemChanged(i, 101);
                }
            }
        }

        @Override
        public void onCancelled(StickerFile stickerFile) {
            // Cancelled and failed downloads both send -1, which returns the matching rows to the
            // download button.
            for (int i = 0; i < items.size(); i++) {
                MaterialInfo materialInfo = items.get(i);
                if (checkStickerHit(stickerFile, materialInfo)) {
                    notifyItemChanged(i, -1);
                }
            }
        }

        @Override
        public void onSucceeded(StickerFile stickerFile) {
            for (int i = 0; i < items.size(); i++) {
                MaterialInfo materialInfo = items.get(i);
                if (checkStickerHit(stickerFile, materialInfo)) {
                    notifyItemChanged(i, 101);
                }
            }
        }

        @Override
        public void onFailed(StickerFile stickerFile) {
            for (int i = 0; i < items.size(); i++) {
                MaterialInfo materialInfo = items.get(i);
                if (checkStickerHit(stickerFile, materialInfo)) {
                    notifyItemChanged(i, -1);
                }
            }
        }
    };

    /**
     * Adds downloadListener under a key built from each item's name and type; items of any other
     * type get no listener.
     */
    void registerListeners() {
        for (MaterialInfo materialInfo : items) {
            if (TextUtils.equals(materialInfo.getMaterialType(), "Sticker")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forSticker(materialInfo.getName()), downloadListener);
            } else if (TextUtils.equals(materialInfo.getMaterialType(), "Filter")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forFilter(materialInfo.getName()), downloadListener);
            } else if (TextUtils.equals(materialInfo.getMaterialType(), "LiveSticker")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forLiveSticker(materialInfo.getName()), downloadListener);
            }

        }
    }

    /**
     * Mirrors registerListeners key by key, but builds the keys from the list as it stands now;
     * items added or removed in between change which keys are removed.
     */
    void unregisterListeners() {
        for (MaterialInfo materialInfo : items) {
            if (TextUtils.equals(materialInfo.getMaterialType(), "Sticker")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forSticker(materialInfo.getName()), downloadListener);
            } else if (TextUtils.equals(materialInfo.getMaterialType(), "Filter")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forFilter(materialInfo.getName()), downloadListener);
            } else if (TextUtils.equals(materialInfo.getMaterialType(), "LiveSticker")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forLiveSticker(materialInfo.getName()), downloadListener);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types from getItemViewType use this one layout; because the view is inflated
        // without a parent, the RecyclerView supplies its layout params.
        View view = View.inflate(activity, R.layout.home_hot_item, null);
        return new HotItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Forwards with an empty payload, so a plain bind takes the full-bind path.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payload) {
        HotItemViewHolder viewHolder = (HotItemViewHolder) holder;
        MaterialInfo info = items.get(position);
        // An empty payload means a full bind; a non-empty one carries only a download state and
        // changes only visibility.
        if (payload.isEmpty()) {
            if (useHorizontalLayout()) {
                // cloneFrom copies the current field, so the stub is added on top of whatever
                // earlier binds left there.
                imageOptions = new DisplayImageOptions.Builder()
                        .cloneFrom(imageOptions)
                        .showImageOnLoading(R.drawable.home_stub_img)
                        .build();
            }
            ImageLoader.getInstance().displayImage(items.get(position).getLocalPath(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(viewHolder.backgroundImage), imageOptions);
            // The ripple radius is half the home_download_icon_size dimension; the apply button
            // below uses a radius of 1000.
            viewHolder.downloadButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(0x00000000, activity.getResources().getDimension(R.dimen.home_download_icon_size) / 2));
            viewHolder.applyButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(0xFFFFFFFF, 1000));

            viewHolder.nameText.setText(info.getDisplayName());

            // A null type throws NullPointerException in this switch; with no default case, any
            // other type keeps the click listeners and tag the recycled view already had.
            switch (info.getMaterialType()) {
                case "Filter": {
                    FilterGroup filterGroup = null;
                    FilterInfo filterInfo = null;
                    // Scans every filter of every group; the break leaves only the inner loop, so
                    // a later group containing the same name replaces an earlier match.
                    for (FilterGroup group : FilterManager.getFilterGroups()) {
                        for (FilterInfo info1 : group.getFilters()) {
                            if (TextUtils.equals(info1.getName(), info.getName())) {
                                filterInfo = info1;
                                filterGroup = group;
                                break;
                            }
                        }
                    }

                    // With no matching filter, a placeholder FilterInfo holding only the names is
                    // used for download and apply, and the first group goes to the detail screen.
                    if (filterInfo == null) {
                        filterInfo = new FilterInfo(info.getName(), info.getDisplayName(), "", 0, "");
                    }

                    if (filterGroup == null) {
                        filterGroup = FilterManager.getFilterGroups().get(0);
                    }

                    // Set here, before the visibility block below reads info.isEnabled().
                    info.setEnabledByDefault(filterInfo.isAvailable());

                    // These effectively final copies let the lambdas capture the values chosen
                    // above.
                    FilterInfo finalFilterInfo = filterInfo;
                    viewHolder.downloadButton.setOnClickListener((v) -> startDownload(finalFilterInfo, viewHolder));

                    viewHolder.tagView.setBackgroundResource(R.drawable.home_filter_tag);
                    FilterGroup finalFilterGroup = filterGroup;
                    // A card tap opens the filter detail screen with the whole group rather than
                    // the single filter.
                    viewHolder.applyCard.setOnClickListener((v) -> {
                        Intent intent = new Intent(activity, StoreFilterDetailActivity.class);
                        intent.putExtra("from", "home");
                        intent.putExtra("filter_info_bundle", finalFilterGroup);
                        intent.putExtra("entry_from", 2);
                        activity.startActivity(intent);
                    });

                    viewHolder.applyButton.setOnClickListener(v -> {
                        if (itemClickListener != null) {
                            itemClickListener.onStateRestored(finalFilterInfo);
                        }
                    });
                }
                break;
                case "Sticker": {
                    StickerGroup stickerGroup = info.getStickerGroup();
                    viewHolder.downloadButton.setOnClickListener((v) -> startDownload(stickerGroup, viewHolder));
                    viewHolder.tagView.setBackgroundResource(R.drawable.home_sticker_tag);
                    // A card tap opens the sticker detail screen with the group and logs the card
                    // click under the entry's name.
                    viewHolder.applyCard.setOnClickListener((v) -> {
                        Intent intent = new Intent(activity, StoreStickerDetailActivity.class);
                        intent.putExtra("sticker_group_bundle", stickerGroup);
                        intent.putExtra("from", "home");
                        intent.putExtra("entry_from", 2);
                        activity.startActivity(intent);
                        AnalyticsTracker.logEvent("home_newnhot_card_clicked", "name", info.getName());
                    });
                    viewHolder.applyButton.setOnClickListener(v -> {
                        if (itemClickListener != null) {
                            itemClickListener.onStateRestored(stickerGroup);
                        }
                    });
                }
                break;
                case "LiveSticker": {
                    // Live stickers take their enabled state from whether the sticker is
                    // downloaded. The card opens the store on its live sticker tab instead of a
                    // detail page, and apply goes to liveStickerListener.
                    LiveSticker liveSticker = info.getLiveSticker();
                    viewHolder.downloadButton.setOnClickListener((v) -> startDownload(liveSticker, viewHolder));
                    info.setEnabledByDefault(liveSticker.isDownloaded());
                    viewHolder.tagView.setBackgroundResource(R.drawable.home_live_sticker_tag);
                    viewHolder.applyCard.setOnClickListener((v) -> {
                        Intent intent = new Intent(activity, StoreActivity.class);
                        intent.putExtra("intent_key_default_tab", "tab_live_sticker");
                        intent.putExtra("entry_from", 2);
                        activity.startActivity(intent);
                        AnalyticsTracker.logEvent("home_newhot_card_clicked", info.getName());
                    });
                    viewHolder.applyButton.setOnClickListener(v -> {
                        if (liveStickerListener != null) {
                            liveStickerListener.onStickerSelected(liveSticker);
                        }
                    });
                }
                break;
            }

            // A full bind always hides the progress bar, even while a download is running; the
            // next progress payload shows it again.
            viewHolder.progressBar.setVisibility(View.GONE);
            if (info.isEnabled()) {
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.unlockIcon.setVisibility(View.GONE);
                viewHolder.applyButton.setVisibility(View.VISIBLE);
            } else {
                // A locked entry shows the unlock icon if it is new, if it is checked while
                // new-version unlock is on, or if it is hidden while rate unlock is on. For
                // example, an entry that is not enabled, not new, and hidden while rate unlock is
                // off gets the download button.
                if ((info.isChecked() && ExitPromptHelper.isNewVersionUnlockEnabled())
                        || info.isNew()
                        || (info.isHidden() && ExitPromptHelper.isRateUnlockEnabled())) {
                    viewHolder.downloadButton.setVisibility(View.GONE);
                    viewHolder.unlockIcon.setVisibility(View.VISIBLE);
                    viewHolder.applyButton.setVisibility(View.GONE);
                } else {
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    viewHolder.unlockIcon.setVisibility(View.GONE);
                    viewHolder.applyButton.setVisibility(View.GONE);
                }
            }
        } else {
            // payload 101 shows the apply button, -1 the download button, anything else the progress bar
            if (payload.contains(101)) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.unlockIcon.setVisibility(View.GONE);
                viewHolder.applyButton.setVisibility(View.VISIBLE);
            } else if (payload.contains(-1)) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.unlockIcon.setVisibility(View.GONE);
                viewHolder.applyButton.setVisibility(View.GONE);
            } else {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.unlockIcon.setVisibility(View.GONE);
                viewHolder.applyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the download key by the object's runtime type and passes the row's current preview
     * drawable; any other type is only logged.
     */
    private void startDownload(Parcelable info, HotItemViewHolder hotItemViewHolder) {
        // This local name shadows the field, so the field is reached as
        // HotItemAdapter.this.downloadCallback inside.
        FilterDownloadUtils.DownloadCallback downloadCallback = new FilterDownloadUtils.DownloadCallback() {
            @Override
            public void onUnlocked() {
            }

            @Override
            public void onSuccess() {
                if (HotItemAdapter.this.downloadCallback != null) {
                    HotItemAdapter.this.downloadCallback.onFinished();
                }
                if (hotItemViewHolder.unlockIcon.getVisibility() == View.VISIBLE) {
                    hotItemViewHolder.unlockIcon.setVisibility(View.GONE);
                }

                // Rebinds every row with an empty payload, so each row recomputes its control from
                // fresh flags.
                notifyDataSetChanged();
            }

            @Override
            public void onFinished(boolean isSuccess) {
                // Runs on success and on failure.
                if (adapterListener != null) {
                    adapterListener.onValueChanged(null);
                }
            }
        };
        if (info instanceof StickerGroup) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forSticker(((StickerGroup) info).getName()), hotItemViewHolder.backgroundImage.getDrawable(), downloadCallback, "home", true);
        } else if (info instanceof FilterInfo) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forFilter(((FilterInfo) info).getName()), hotItemViewHolder.backgroundImage.getDrawable(), downloadCallback, "home", true);
        } else if (info instanceof LiveSticker) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forLiveSticker(((LiveSticker) info).getName()), hotItemViewHolder.backgroundImage.getDrawable(), downloadCallback, "home", true);
        } else {
            Logger.d("wrong download item type!");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports type 0 and every other position reports 1; onCreateViewHolder ignores
        // the type, so all rows use the same layout.
        if (position == 0) return 0;
        return 1;
    }

    /**
     * Read from resources on each call; the holder constructor and the full bind both depend on
     * it.
     */
    private boolean useHorizontalLayout() {
        return AppContext.getContext().getResources().getBoolean(R.bool.home_use_horizontal_hot_feature);
    }

    /**
     * An inner class, so its constructor can read containerWidth and call useHorizontalLayout.
     */
    private class HotItemViewHolder extends RecyclerView.ViewHolder {
        ImageView downloadButton;
        ImageView tagView;
        TextView nameText;
        ViewGroup rootLayout;
        ImageView backgroundImage;
        CardView applyCard;
        TextView applyButton;
        ProgressBar progressBar;
        ImageView unlockIcon;

        HotItemViewHolder(View itemView) {
            super(itemView);
            downloadButton = (ImageView) itemView.findViewById(R.id.iv_hot_item_download);
            tagView = (ImageView) itemView.findViewById(R.id.iv_tag);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            rootLayout = (ViewGroup) itemView.findViewById(R.id.root_view);
            backgroundImage = (ImageView) itemView.findViewById(R.id.iv_bg);
            applyCard = (CardView) itemView.findViewById(R.id.card_view);
            applyButton = (TextView) itemView.findViewById(R.id.tv_apply);
            progressBar = (ProgressBar) itemView.findViewById(R.id.hot_new_downloading_image);
            unlockIcon = (ImageView) itemView.findViewById(R.id.iv_hot_item_unlock);

            // Horizontal mode makes the image and the root square at 40% of containerWidth and
            // gives the name that width; a 1000-pixel container gives 400-pixel cards.
            if (useHorizontalLayout()) {
                int itemImageSize = (int) (containerWidth * 0.4);
                backgroundImage.getLayoutParams().width = itemImageSize;
                backgroundImage.getLayoutParams().height = itemImageSize;
                rootLayout.getLayoutParams().width = itemImageSize;
                rootLayout.getLayoutParams().height = itemImageSize;
                nameText.getLayoutParams().width = itemImageSize;
            }
        }
    }
}
