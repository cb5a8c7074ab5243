/*
 * Drives the home screen's content rows below a pull-to-zoom header. The constructor builds an
 * ordered list of TabId row keys: a function row, an optional challenge row, then hot header, hot
 * list and feature rows when hot content exists. Every create, bind and view-type call finds its
 * delegate in a DelegateAdapter by the key at that position. loadItems matches the NewAndHot
 * config entries against filter, sticker and live sticker data and splits them into headerItem and
 * items. Callers set setNeedsRefresh(true) before resumeRefresh to reload, and call release to
 * drop the header's download listener.
 */
package com.lantavel.colorcam.home;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.commons.config.HSConfig;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.DelegateAdapter;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerManager;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter.LiveStickerListener;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.lantavel.colorcam.widget.pulltozoom.PullToZoomAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeAdapter extends PullToZoomAdapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Item for the hot header row, and the one whose download this adapter watches. loadItems
     * replaces it only when the hot image header resource is on, and keeps it when a reload yields
     * nothing.
     */
    private MaterialInfo headerItem;
    /**
     * Hot list entries. loadItems clears and refills this same list object, and it is the list
     * handed to the hot list delegate.
     */
    private List<MaterialInfo> items = new ArrayList<>();
    private boolean needsRefresh = false;
    /**
     * Set true by either hot delegate's value callback; nothing in this class clears it except
     * setDataChanged.
     */
    private boolean dataChanged = false;
    private DelegateAdapter<TabId> delegates;
    /**
     * Ordered row keys. Content position n shows the row at index n, so this list's size is the
     * content item count.
     */
    private List<TabId> itemTypes;
    private HotSectionAdapter filterDelegate;
    private HotHeaderAdapter stickerDelegate;
    private HotFeatureSection hotFeatureSection;
    /**
     * One instance is used for both addListener and removeListener, so a removal matches the
     * registration made for the same header key.
     */
    private FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile stickerFile) {
        }

        @Override
        public void onProgress(StickerFile stickerFile, float progress) {
            // The target row is the one right after HOT_HEADER. For rows FUNCTION, HOT_HEADER,
            // HOT_LIST, FEATURE that is 1 + 1 = 2. With no HOT_HEADER row, indexOf gives -1 and
            // position 0 is notified. The raw float progress goes out as the payload.
            HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_HEADER)) + 1, progress);
        }

        @Override
        public void onSucceeded(StickerFile stickerFile) {
            if(stickerFile.isDownloaded()) {
                // A finished file sends 101, while cancel and failure
                // send -1. The bound holder tells these payloads apart from the float progress
                // value.
                HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_HEADER)) + 1, Integer.valueOf(101));
            }

        }

        @Override
        public void onCancelled(StickerFile stickerFile) {
            HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_HEADER)) + 1, Integer.valueOf(-1));
        }

        @Override
        public void onSizeReceived(StickerFile stickerFile, long totalSize) {
            // Sends a progress payload of 0f as soon as the total size is known.
            HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_HEADER)) + 1, Float.valueOf(0f));
        }

        @Override
        public void onFailed(StickerFile stickerFile) {
            HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_HEADER)) + 1, Integer.valueOf(-1));
        }
    };

    /**
     * clickListener goes to the function row delegate and sectionListener to the feature section.
     * The two PositionListener types are different interfaces.
     */
    HomeAdapter(Activity activity, HomeAdapter.PositionListener clickListener,
                StateListener stateListener, LiveStickerListener liveStickerListener, final com.lantavel.colorcam.listener.PositionListener sectionListener) {
        super(activity);
        // loadItems runs with headerItem still null, so it skips its early return and builds
        // headerItem and items from config. The hot rows below depend on that result.
        this.loadItems();
        this.delegates = new DelegateAdapter<>();
        // Flat style wins over simple style when both flags are set. Only the default style keeps
        // functionDelegate, so refreshFunctionItem does nothing for the other two.
        boolean flat = activity.getResources().getBoolean(R.bool.home_use_flat_style_function_frag);
        boolean simple = activity.getResources().getBoolean(R.bool.home_use_simple_style_function_frag);
        if(flat) {
            this.delegates.addDelegate(new FlatStyleDelegate(clickListener));
        } else if(simple) {
            this.delegates.addDelegate(new SimpleStyleDelegate(clickListener));
        } else{
            this.functionDelegate = new HomeFunctionDelegate(clickListener);
            this.delegates.addDelegate(this.functionDelegate);
        }

        this.itemTypes = new ArrayList<>();
        if(flat) {
            // Simple and default styles both use the FUNCTION key; only the flat style uses
            // FLAT_FUNCTION.
            this.itemTypes.add(new TabId(TabId.FLAT_FUNCTION));
        } else {
            this.itemTypes.add(new TabId(TabId.FUNCTION));
        }

        // The challenge row appears only when the remote config value
        // Application/Home/Challenge/enable is true; it defaults to false.
        if(HSConfig.optBoolean(false, new String[]{"Application", "Home", "Challenge", "enable"})) {
            this.delegates.addDelegate(new ChallengeAdapter());
            this.itemTypes.add(new TabId(TabId.CHALLENGE));
        }

        // The feature delegate is created on every path, but its FEATURE row is added only
        // together with the hot rows below.
        this.hotFeatureSection = new HotFeatureSection(sectionListener, activity);
        this.delegates.addDelegate(this.hotFeatureSection);
        boolean showHeader = this.items.size() > 0;
        // Hot rows exist when there is a header item or at least one hot list item. With neither,
        // the list ends after the function and challenge rows.
        if(this.headerItem != null || showHeader) {
            this.stickerDelegate = new HotHeaderAdapter(activity, this.headerItem, stateListener, liveStickerListener, new FinishListener() {
                @Override
                public void onFinished() {
                    HomeAdapter.this.filterDelegate.refresh();
                }
            });
            this.stickerDelegate.listener = new ValueListener() {
                @Override
                public void onValueChanged(Object value) {
                    HomeAdapter.this.dataChanged = true;
                }
            };
            this.delegates.addDelegate(this.stickerDelegate);
            this.filterDelegate = new HotSectionAdapter(activity, this.items, stateListener, liveStickerListener, new FinishListener() {
                @Override
                public void onFinished() {
                    // When the hot list finishes, the row after HOT_LIST is rebound with no
                    // payload, so it binds in full.
                    HomeAdapter.this.notifyItemChanged(HomeAdapter.this.itemTypes.indexOf(new TabId(TabId.HOT_LIST)) + 1);
                }
            });
            // Both hot delegates share one ValueListener, so a value change from either one sets
            // dataChanged.
            this.filterDelegate.clickListener = this.stickerDelegate.listener;
            this.delegates.addDelegate(this.filterDelegate);
            this.itemTypes.add(new TabId(TabId.HOT_HEADER));
            this.itemTypes.add(new TabId(TabId.HOT_LIST));
            this.itemTypes.add(new TabId(TabId.FEATURE));
        }

    }

    private HomeFunctionDelegate functionDelegate;
    public void refreshFunctionItem(int action) {
        if(this.functionDelegate != null) {
            this.functionDelegate.refreshItem(action);
        }

    }

    public void loadItems() {
        // Unregistering comes first because it uses the current headerItem. The header may change
        // below, and the call at the end then registers for the new one.
        this.unregisterDownloadListener();
        // The limit defaults to Integer.MAX_VALUE - 1 when Application/Home/ShowNum is missing.
        Integer showNum = Integer.valueOf(HSConfig.optInteger(Integer.MAX_VALUE - 1, new String[]{"Application", "Home", "ShowNum"}));
        int showCount = 0;
        List configs = HSConfig.getList("Application", "Home", "NewAndHot");
        List<StickerGroup> allSticker = StickerManager.getInstance().getConfigGroups();
        List<LiveSticker> allLiveSticker = LiveStickerManager.getInstance().getStickers();
        boolean headerUseHotImg = getActivity().getResources().getBoolean(R.bool.home_use_effect_header_hot_img);
        if(getActivity().getResources().getBoolean(R.bool.home_use_unlimited_show_number)) {
            showNum = Integer.valueOf(configs.size());
        }

        // Once a header exists, a limit above the config size skips the rebuild and only
        // re-registers the listener removed above. With 5 entries, an unset ShowNum (MAX_VALUE -
        // 1) returns here, while ShowNum 3 or the unlimited resource (limit 5) rebuilds.
        if(showNum.intValue() > configs.size() && this.headerItem != null) {
            this.registerDownloadListener();
            return;
        }

        List<MaterialInfo> resultList = new ArrayList<>();
        List<MaterialInfo> enabledList = new ArrayList<>();
        for(Map map : (List<Map>) configs) {
            MaterialInfo info = new MaterialInfo(map);
            // Filter entries take their state from FilterManager. Sticker and LiveSticker entries
            // are matched by name in the loaded lists and dropped when no match exists. Other
            // types pass through with only their config values.
            switch(info.getMaterialType()) {
                case "Filter": {
                    FilterInfo filterInfo = FilterManager.findFilterInfo(info.getName());
                    info.setEnabledByDefault(filterInfo.isAvailable());
                    info.setLocalPath(filterInfo.getStorePath());
                    info.setChecked(filterInfo.isNeedNewVersionToUnlock());
                    info.setNew(filterInfo.isDownloadableApp());
                    info.setHidden(filterInfo.isUnlockByRate());
                    break;
                }
                case "Sticker": {
                    Iterator<StickerGroup> iterator = allSticker.iterator();
                    StickerGroup found = null;
                    while(iterator.hasNext()) {
                        StickerGroup g = iterator.next();
                        if(g.getName().equals(info.getName())) {
                            info.setEnabledByDefault(g.isDownloaded());
                            info.setLocalPath(g.getPreviewUrl());
                            info.setStickerGroup(g);
                            info.setChecked(g.isNeedNewVersionToUnlock());
                            info.setNew(g.isNeedDownloadApp());
                            info.setHidden(g.isRateToUnlock());
                            found = g;
                            break;
                        }
                    }
                    if(found == null) {
                        info = null;
                    }
                    break;
                }
                case "LiveSticker": {
                    Iterator<LiveSticker> iterator = allLiveSticker.iterator();
                    LiveSticker found = null;
                    while(iterator.hasNext()) {
                        LiveSticker g = iterator.next();
                        if(g.getName().equals(info.getName())) {
                            info.setEnabledByDefault(g.isDownloaded());
                            info.setLocalPath(g.getStorePreviewPath());
                            info.setLiveSticker(g);
                            info.setChecked(g.isLockedByVersion());
                            info.setNew(g.isLockedByApp());
                            info.setHidden(g.isRateLocked());
                            found = g;
                            break;
                        }
                    }
                    if(found == null) {
                        info = null;
                    }
                    break;
                }
                default:
                    break;
            }

            if(info == null) {
                continue;
            }

            // The preload runs before the limit check, so the entry that stops the loop also has
            // its image requested.
            ImageLoader.getInstance().loadImage(info.getLocalPath(), (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) null);
            // showCount counts only non-enabled entries, yet reaching the limit stops the whole
            // loop, so enabled entries past that point are never collected. With limit 2 and
            // entries A(enabled), B, C, D: A goes to enabledList, B and C fill resultList, and D
            // breaks. resultList becomes B, C, A.
            if(showCount >= showNum.intValue()) {
                break;
            }

            // enabled items are collected separately and appended after the others
            if(info.isEnabled()) {
                enabledList.add(info);
                continue;
            }

            resultList.add(info);
            ++showCount;
        }

        resultList.addAll(enabledList);
        // An empty result keeps the previous header and items when a header already exists. With
        // no header yet, items is cleared even if nothing matched.
        if(resultList.size() != 0 || this.headerItem == null) {
            this.items.clear();

            // with the hot image header, the first item becomes the header
            for(int i = 0; i < showNum.intValue() && resultList.size() > i; ++i) {
                if(i == 0 && headerUseHotImg) {
                    this.headerItem = resultList.get(i);
                } else {
                    this.items.add(resultList.get(i));
                }
            }
        }

        // Registers for whatever headerItem is now, whether or not it changed.
        this.registerDownloadListener();
    }

    /**
     * This reloads only after setNeedsRefresh(true) and clears the flag first. Results are pushed
     * to the delegates only when a header exists and the hot rows were built.
     */
    public void resumeRefresh() {
        if(this.needsRefresh) {
            this.needsRefresh = false;
            this.loadItems();
            if(this.headerItem != null && this.filterDelegate != null) {
                this.filterDelegate.setItems(this.items);
                // stickerDelegate is non-null here, because the constructor creates it in the same
                // branch as filterDelegate.
                this.stickerDelegate.setItem(this.headerItem);
            }
        }

    }

    /**
     * Builds the download key from the header's material type with the matching
     * FilterDownloadUtils factory. A header of any other type registers nothing.
     */
    private void registerDownloadListener() {
        if(this.headerItem != null) {
            if(TextUtils.equals(this.headerItem.getMaterialType(), "Sticker")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forSticker(this.headerItem.getName()), this.downloadListener);
            } else if(TextUtils.equals(this.headerItem.getMaterialType(), "Filter")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forFilter(this.headerItem.getName()), this.downloadListener);
            } else if(TextUtils.equals(this.headerItem.getMaterialType(), "LiveSticker")) {
                FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forLiveSticker(this.headerItem.getName()), this.downloadListener);
            }
        }

    }

    /**
     * Uses the same key and listener as registerDownloadListener. It only removes that
     * registration while headerItem is unchanged since then.
     */
    private void unregisterDownloadListener() {
        if(this.headerItem != null) {
            if(TextUtils.equals(this.headerItem.getMaterialType(), "Sticker")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forSticker(this.headerItem.getName()), this.downloadListener);
            } else if(TextUtils.equals(this.headerItem.getMaterialType(), "Filter")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forFilter(this.headerItem.getName()), this.downloadListener);
            } else if(TextUtils.equals(this.headerItem.getMaterialType(), "LiveSticker")) {
                FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forLiveSticker(this.headerItem.getName()), this.downloadListener);
            }
        }

    }

    /**
     * Drops the header download listener and stops the hot list delegate's loading. The hot list
     * delegate is null when no hot rows were built.
     */
    void release() {
        this.unregisterDownloadListener();
        if(this.filterDelegate != null) {
            this.filterDelegate.stopLoading();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        // DelegateAdapter picks the delegate from viewType, which getContentItemViewType produced
        // from the row key.
        return this.delegates.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only non-negative view types are bound. The row's TabId and the payloads are passed on,
        // so a delegate receives the progress payloads sent by the download listener.
        if (holder.getItemViewType() >= 0) {
            this.delegates.onBindViewHolder(this.itemTypes.get(position), holder, payloads, false, false);
        }
    }

    @Override
    public int getContentItemCount() {
        // Zero while itemTypes is null.
        return this.itemTypes == null?0:this.itemTypes.size();
    }

    @Override
    public int getContentItemViewType(int position) {
        // Maps the TabId at this content position to the view type of the delegate that handles
        // it.
        return this.delegates.getItemViewType(this.itemTypes.get(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Lifecycle callbacks reach the delegates only for positive view types; other holders are
        // ignored.
        if (holder.getItemViewType() > 0) {
            this.delegates.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() > 0) {
            this.delegates.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() > 0) {
            this.delegates.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Non-positive view types report false without asking the delegates.
        return (holder.getItemViewType() > 0) && this.delegates.onFailedToRecycleView(holder);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Implemented in the constructor to set dataChanged when a hot delegate reports a value.
     */
    public interface ValueListener {
        void onValueChanged(Object data);
    }

    public interface StateListener {
        void onStateRestored(Parcelable state);
    }

    /**
     * Click callback type handed to the function row delegates.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }

    /**
     * Only marks the adapter; the reload happens at the next resumeRefresh.
     */
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isDataChanged() {
        return this.dataChanged;
    }

    /**
     * Lets callers clear the flag after acting on a change, since nothing else in the adapter
     * resets it.
     */
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean destroyFeatureAd() {
        // hotFeatureSection is assigned on every constructor path, so after construction this call
        // never meets a null section.
        return this.hotFeatureSection.destroyAd();
    }
}
