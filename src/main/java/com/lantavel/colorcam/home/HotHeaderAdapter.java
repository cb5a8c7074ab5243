/*
 * Binds the hot header card on the home screen for one material item, which is a sticker group, a
 * filter or a live sticker. Two resource flags decide whether the card shows item data at all, and
 * whether only the title is laid out with a screen-relative margin. A full bind loads the
 * background image and wires the card, download and apply controls to store screens, download
 * requests or selection listeners. It then chooses whether download, unlock or apply is shown. A
 * bind with payloads only switches those controls to reflect download progress, and startDownload
 * reports unlock and completion back through two listeners.
 */
package com.lantavel.colorcam.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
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
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

class HotHeaderAdapter extends BaseRecyclerAdapter<TabId> {
    /**
     * Material shown by the card; it may be null, and setItem replaces it without triggering a
     * rebind.
     */
    private MaterialInfo item;
    /**
     * Used both to start the store screens and as the host passed to download requests.
     */
    private Activity activity;
    /**
     * Receives the sticker group or filter when apply is tapped; live stickers go to
     * liveStickerListener instead.
     */
    private HomeAdapter.StateListener itemListener;
    private LiveStickerAdapter.LiveStickerListener liveStickerListener;
    /**
     * Told when a download unlocks the item; a local variable of the same name in startDownload
     * hides it, which is why it is reached there through HotHeaderAdapter.this.
     */
    private FinishListener downloadCallback;

    /**
     * Package-visible, so it is set from outside after construction; it is called whenever a
     * download request finishes.
     */
    HomeAdapter.ValueListener listener;

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(null)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

    HotHeaderAdapter(Activity activity, MaterialInfo item, HomeAdapter.StateListener itemListener, LiveStickerAdapter.LiveStickerListener liveStickerListener, FinishListener downloadCallback) {
        this.item = item;
        this.activity = activity;
        this.itemListener = itemListener;
        this.liveStickerListener = liveStickerListener;
        this.downloadCallback = downloadCallback;
    }

    @Override
    protected boolean isForViewType(TabId item) {
        return item.getId() == TabId.HOT_HEADER;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_hot_header, parent, false);
        return new RecyclerView.ViewHolder(itemView) {};
    }

    @Override
    protected void bindViewHolder(TabId tab, RecyclerView.ViewHolder holder, List<Object> payloads, boolean selected, boolean visibility) {
        // Both flags come from app resources, so they can differ per resource configuration. The
        // second flag is only consulted when item data is off, and it switches the card to a
        // title-only layout that returns early.
        final boolean isUseItemData = AppContext.getContext().getResources().getBoolean(R.bool.home_use_effect_header_hot_img);
        boolean isHorizontalLineItem = AppContext.getContext().getResources().getBoolean(R.bool.home_use_horizontal_hot_feature);

        // Binding goes ahead when there is an item or when item data is not used; with item data
        // on and no item, the holder is left untouched.
        if (item != null || !isUseItemData){
            final ViewGroup itemView = (ViewGroup) holder.itemView;
            // The title row always opens the store on its sticker tab, whatever the material type
            // is.
            itemView.findViewById(R.id.rl_title).setOnClickListener(v -> {
                Intent intent = new Intent(activity, StoreActivity.class);
                intent.putExtra("intent_key_default_tab", "tab_sticker");
                intent.putExtra("entry_from", 2);
                activity.startActivity(intent);
                AnalyticsTracker.logEvent("home_newnhot_more_clicked");
            });
            if (!isUseItemData){
                // With item data off the card is hidden, yet when an item is present its content
                // is still bound further down.
                itemView.findViewById(R.id.card_view).setVisibility(View.GONE);
                if (isHorizontalLineItem){
                    TextView textView = itemView.findViewById(R.id.hot_title_textview);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    int screenWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
                    // The left margin is a fixed fraction of screen width, e.g. 1080 px gives
                    // (int)(1080 × 0.037499994) = 40 px; setMarginStart repeats it for
                    // right-to-left layouts.
                    params.setMargins((int) (screenWidth * 0.037499994f), 0, 0, 0);
                    params.setMarginStart((int) (screenWidth * 0.037499994f));
                    textView.setLayoutParams(params);
                    // Returns before any item content is touched, so in this mode the item is
                    // never read.
                    return;
                }
                if (item == null) {
                    return;
                }
            }
            // An empty payload list means a full bind; otherwise only control visibility changes,
            // and the images and listeners from the last full bind stay as they were.
            if (payloads.isEmpty()) {
                final ImageView bgImageView = itemView.findViewById(R.id.iv_bg);
                ImageLoader.getInstance().displayImage(item.getLocalPath(), new ImageViewAware(bgImageView), displayOptions);
                itemView.findViewById(R.id.iv_hot_header_download).setBackgroundDrawable(ButtonBackgrounds.createRipple(0x66000000,
                        AppContext.getContext().getResources().getDimension(R.dimen.home_download_icon_size) / 2.0f));
                itemView.findViewById(R.id.tv_apply).setBackgroundDrawable(ButtonBackgrounds.createRipple(0xFFFFFFFF, 1000));
                ((TextView) itemView.findViewById(R.id.tv_name)).setText(item.getDisplayName());
                // The material type string selects the wiring; any other type leaves the buttons
                // without listeners from this bind, though the visibility rules below still run.
                switch (item.getMaterialType()) {
                    case "Sticker":
                        StickerGroup sticker = item.getStickerGroup();
                        // getDrawable runs when the button is tapped, so the download request gets
                        // whatever the background view shows at that moment.
                        itemView.findViewById(R.id.iv_hot_header_download).setOnClickListener(v ->startDownload(sticker, itemView, bgImageView.getDrawable()));
                        // Marks the item enabled by default when the sticker group is already
                        // downloaded.
                        item.setEnabledByDefault(sticker.isDownloaded());
                        itemView.findViewById(R.id.iv_tag).setBackgroundResource(R.drawable.home_sticker_tag);
                        itemView.findViewById(R.id.card_view).setOnClickListener(v -> {
                            Intent intent = new Intent(activity, StoreStickerDetailActivity.class);
                            intent.putExtra("sticker_group_bundle", sticker);
                            intent.putExtra("from", "home");
                            intent.putExtra("entry_from", 2);
                            activity.startActivity(intent);
                            AnalyticsTracker.logEvent("home_newnhot_card_clicked", item.getName());

                        });
                        itemView.findViewById(R.id.tv_apply).setOnClickListener(v -> {
                            if (itemListener != null) {
                                itemListener.onStateRestored(sticker);
                            }
                        });
                        break;
                    case "Filter":
                        // Finds the filter by name in two passes. In the flat filter list the last
                        // match wins. In the groups, a hit also records its group; break leaves
                        // only the inner loop, so a match in a later group replaces an earlier
                        // one.
                        FilterInfo tmpFilter = null;
                        List<FilterInfo> lists = FilterManager.getFilterInfos();
                        for (FilterInfo filter : lists) {
                            if (filter.getName().equals(item.getName())) {
                                tmpFilter = filter;
                            }
                        }
                        FilterGroup tmpFilterGroup = null;
                        for (FilterGroup filterGroup : FilterManager.getFilterGroups()) {
                            for (FilterInfo temp : filterGroup.getFilters()) {
                                if (TextUtils.equals(temp.getName(), item.getName())) {
                                    tmpFilter = temp;
                                    tmpFilterGroup = filterGroup;
                                    break;
                                }
                            }
                        }
                        final FilterInfo filterInfoItem;
                        // With no match, a new FilterInfo is built from the item's name and
                        // display name, so the download and apply buttons still have a filter to
                        // act on.
                        if (tmpFilter == null) {
                            filterInfoItem = new FilterInfo(item.getName(), item.getDisplayName(), "", 0, "");
                        } else {
                            filterInfoItem = tmpFilter;
                        }
                        final FilterGroup finalFilterGroup ;
                        // With no group found, the card opens the first filter group, which needs
                        // getFilterGroups to be non-empty.
                        if (tmpFilterGroup == null) {
                            finalFilterGroup = FilterManager.getFilterGroups().get(0);
                        } else {
                            finalFilterGroup = tmpFilterGroup;
                        }

                        item.setEnabledByDefault(filterInfoItem.isAvailable());
                        itemView.findViewById(R.id.iv_hot_header_download).setOnClickListener(v ->startDownload(filterInfoItem, itemView, bgImageView.getDrawable()));
                        item.setEnabledByDefault(filterInfoItem.isAvailable());
                        itemView.findViewById(R.id.iv_tag).setBackgroundResource(R.drawable.home_filter_tag);
                        itemView.findViewById(R.id.card_view).setOnClickListener(v -> {
                            Intent intent = new Intent(activity, StoreFilterDetailActivity.class);
                            intent.putExtra("from", "home");
                            intent.putExtra("filter_info_bundle", finalFilterGroup);
                            intent.putExtra("entry_from", 2);
                            activity.startActivity(intent);
                        });
                        itemView.findViewById(R.id.tv_apply).setOnClickListener(v -> {
                            if (itemListener != null) {
                                itemListener.onStateRestored(filterInfoItem);
                            }
                        });
                        break;
                    // Live stickers open the store on its live sticker tab rather than a detail
                    // screen, and apply goes through liveStickerListener.
                    case "LiveSticker":
                        LiveSticker liveSticker = item.getLiveSticker();
                        itemView.findViewById(R.id.iv_hot_header_download).setOnClickListener(v ->startDownload(liveSticker, itemView, bgImageView.getDrawable()));
                        item.setEnabledByDefault(liveSticker.isDownloaded());
                        itemView.findViewById(R.id.iv_tag).setBackgroundResource(R.drawable.home_live_sticker_tag);
                        itemView.findViewById(R.id.card_view).setOnClickListener(v -> {
                            Intent intent = new Intent(activity, StoreActivity.class);
                            intent.putExtra("intent_key_default_tab", "tab_live_sticker");
                            intent.putExtra("entry_from", 2);
                            activity.startActivity(intent);
                            AnalyticsTracker.logEvent("home_newhot_card_clicked", item.getName());
                        });
                        itemView.findViewById(R.id.tv_apply).setOnClickListener(v -> {
                            if (liveStickerListener != null) {
                                liveStickerListener.onStickerSelected(liveSticker);
                            }
                        });
                        break;
                }

                // A full bind always clears the downloading indicator; it only comes back through
                // a payload bind.
                itemView.findViewById(R.id.hot_header_downloading_image).setVisibility(View.GONE);
                if (item.isEnabled()) {
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.VISIBLE);
                } else if (item.isChecked() && ExitPromptHelper.isNewVersionUnlockEnabled() || item.isNew() || item.isHidden() && ExitPromptHelper.isRateUnlockEnabled()) {
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.GONE);
                }
            } else {
                // 101 is checked first, so a payload list holding both 101 and -1 shows the apply
                // button.
                if (payloads.contains(101)) {
                    itemView.findViewById(R.id.hot_header_downloading_image).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.VISIBLE);
                }else if(payloads.contains(-1)){
                    itemView.findViewById(R.id.hot_header_downloading_image).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.hot_header_downloading_image).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.iv_hot_header_download).setVisibility(View.GONE);
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                    itemView.findViewById(R.id.tv_apply).setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Chooses the download request by the item's runtime type and identifies the item by name; the
     * tapped card's drawable and the "home" source label go along with it.
     */
    private void startDownload(Parcelable downloadItem, final ViewGroup itemView, Drawable drawable) {
        FilterDownloadUtils.DownloadCallback downloadCallback = new FilterDownloadUtils.DownloadCallback() {
            @Override
            public void onUnlocked() {
                // The unlock icon is hidden on the captured item view before the outer
                // FinishListener is told.
                if(itemView.findViewById(R.id.iv_hot_header_unlock).getVisibility() == View.VISIBLE) {
                    itemView.findViewById(R.id.iv_hot_header_unlock).setVisibility(View.GONE);
                }
                if(HotHeaderAdapter.this.downloadCallback != null) {
                    HotHeaderAdapter.this.downloadCallback.onFinished();
                }

            }

            @Override
            public void onCancelled(boolean clearSelection) {

            }

            @Override
            public void onFinished(boolean successful) {
                // Runs on both success and failure, and the value passed is always null.
                if (HotHeaderAdapter.this.listener != null) {
                    HotHeaderAdapter.this.listener.onValueChanged(null);
                }
            }
        };
        if (downloadItem instanceof StickerGroup) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forSticker(((StickerGroup) downloadItem).getName()),
                    drawable, downloadCallback, "home", true);
        } else if (downloadItem instanceof FilterInfo) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forFilter(((FilterInfo) downloadItem).getName()),
                    drawable, downloadCallback, "home", true);
        } else if (downloadItem instanceof LiveSticker) {
            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forLiveSticker(((LiveSticker) downloadItem).getName()),
                    drawable, downloadCallback, "home", true);
        } else {
            Logger.d("wrong download item type!");
        }
    }

    /**
     * Replaces the material for later binds; the card changes only when it is next bound.
     */
    void setItem(MaterialInfo item) {
        this.item = item;
    }
}
