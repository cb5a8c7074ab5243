/*
 * Shows live sticker previews in a RecyclerView and reflects each sticker's download and lock
 * state. A full bind loads the preview with ImageLoader and, when loading finishes or fails, sets
 * the state icons and the click handler. Binds with payloads refresh only state or selection and
 * don't reload the image. A click either requests a download or, for a downloaded sticker, moves
 * the single selection kept in selectedPosition (−1 for none); clicking the selected row applies
 * it through the ApplyListener and clears the selection. stateOf ties both paths to
 * FilterDownloadUtils' download status and the file on disk.
 */
package com.lantavel.colorcam.livesticker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.CommonUtils;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.feature.common.DrawableUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.listener.ApplyListener;
import com.lantavel.colorcam.listener.LiveStickerListener;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.utils.CameraLockerAlerts;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.lantavel.colorcam.widget.NewMarkImageView;

import java.util.Collections;
import java.util.List;

class LiveStickerAdapter extends RecyclerView.Adapter {
    /**
     * Adapter position of the selected row, or −1. Clicks and selectSticker change it, and every
     * bind compares it with the bound position.
     */
    private int selectedPosition = -1;
    private List<LiveSticker> stickers = null;
    /**
     * Marker object sent as a change payload so that onBindViewHolder takes the state-refresh path
     * instead of a full rebind. The check uses contains, so only this instance matches.
     */
    private Object payload = new Object();
    private DisplayImageOptions displayOptions = null;
    private LiveStickerListener listener = null;
    private Activity activity = null;
    /**
     * Name of the sticker last clicked, or of one that selectSticker found still downloading. The
     * adapter only stores it and exposes it through getClickedName.
     */
    private String clickedName = null;
    private ApplyListener detailListener = null;

    LiveStickerAdapter(List<LiveSticker> stickers, LiveStickerListener listener, ApplyListener applyListener, Activity activity) {
        this.stickers = stickers;
        this.listener = listener;
        this.detailListener = applyListener;
        this.activity = activity;

        Drawable placeholder = DrawableUtils.getVectorDrawable(AppContext.getContext(), R.drawable.sticker_detail_loading);
        // The placeholder shown while a preview loads is drawn at half transparency.
        placeholder.setAlpha(128);

        // Previews are cached in memory and on disk, so a full rebind can reuse an image that was
        // already loaded.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(placeholder)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
    }

    public StickerViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
        View view = inflater.inflate(R.layout.live_sticker_detail_item, parent, false);

        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both overloads go to bindHolder; the one without payloads passes an empty list, which
        // selects the full bind.
        bindHolder((StickerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolder((StickerViewHolder) holder, position, payloads);
    }

    public void bindHolder(StickerViewHolder holder, int position) {
        bindHolder(holder, position, Collections.emptyList());
    }

    public void bindHolder(StickerViewHolder holder, int position, List<Object> payloads) {

        final boolean selected;
        final LiveSticker sticker;
        final NewMarkImageView stickerView;
        final ImageView downloadIcon, featureIcon;
        final ProgressBar progressBar;

        // Selection is applied on every bind, whatever the payloads. A payload that none of the
        // branches below recognizes still updates the selected look.
        selected = selectedPosition == position;
        stickerView = holder.stickerView;
        downloadIcon = holder.downloadIcon;
        progressBar = holder.progressBar;
        featureIcon = holder.featureIcon;

        stickerView.setSelected(selected);
        sticker = stickers.get(position);
        if (payloads.isEmpty()) {
            // The new mark is shown when isNew reports true.
            if (CameraNewMarkUtil.isNew("live_sticker", sticker.getName())) {
                stickerView.setShowNewMark(true);
            } else {
                stickerView.setShowNewMark(false);
            }
            // Icons are hidden and the old click listener is removed up front. Otherwise a
            // recycled holder could show another sticker's state and answer its clicks until this
            // load completes.
            progressBar.setVisibility(View.INVISIBLE);
            downloadIcon.setVisibility(View.INVISIBLE);
            featureIcon.setVisibility(View.INVISIBLE);
            stickerView.setOnClickListener(null);
            ImageLoader.getInstance().displayImage(sticker.getPreviewPath(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(stickerView), displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // While loading, 12 dp of padding frames the placeholder; on completion the
                    // padding shrinks to 4 dp for the preview.
                    final int padding = DisplayUtils.dpToPx(12);
                    view.setAlpha(1.0f);
                    view.setPadding(padding, padding, padding, padding);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // On failure the row still gets its state icons and click handling
                    onLoadingComplete(imageUri, view, null);
                }

                // State icons and the click listener are set only in this callback, so a row
                // has no click listener until its preview load completes or fails.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    final int padding = DisplayUtils.dpToPx(4);
                    view.setPadding(padding, padding, padding, padding);
                    // State 2 shows the preview plainly, and state 1 dims it to half alpha and
                    // shows the spinner. In state 0 the row either starts an automatic download,
                    // or shows the feature icon when a lock applies and its switch is enabled, and
                    // the download icon otherwise.
                    int state = stateOf(sticker);
                    if (state == 2) {
                        view.setAlpha(1.0f);
                        progressBar.setVisibility(View.INVISIBLE);
                        downloadIcon.setVisibility(View.INVISIBLE);
                        featureIcon.setVisibility(View.INVISIBLE);
                    } else if (state == 1) {
                        view.setAlpha(0.5f);
                        progressBar.setVisibility(View.VISIBLE);
                        downloadIcon.setVisibility(View.INVISIBLE);
                        featureIcon.setVisibility(View.INVISIBLE);
                    } else {
                        if (sticker.isAutoDownload()) {
                            view.setAlpha(0.5f);
                            progressBar.setVisibility(View.VISIBLE);
                            downloadIcon.setVisibility(View.INVISIBLE);
                            featureIcon.setVisibility(View.INVISIBLE);
                            // markVisited runs only when startDownload returns true.
                            if (FilterDownloadUtils.startDownload(FilterDownloadUtils.forLiveSticker(sticker.getName()))) {
                                CameraNewMarkUtil.markVisited("live_sticker", sticker.getName());
                            }
                        } else {
                            view.setAlpha(1.0f);
                            progressBar.setVisibility(View.INVISIBLE);
                            // && binds tighter than ||, so each lock counts only together with its
                            // own switch. Since LiveSticker reports at most one lock, the feature
                            // icon means that lock is set and enabled.
                            if (sticker.isLockedByVersion() && ExitPromptHelper.isNewVersionUnlockEnabled() || sticker.isLockedByApp() && CameraLockerAlerts.isLockEnabled() || sticker.isRateLocked() && ExitPromptHelper.isRateUnlockEnabled()) {
                                downloadIcon.setVisibility(View.INVISIBLE);
                                featureIcon.setVisibility(View.VISIBLE);
                            } else {
                                downloadIcon.setVisibility(View.VISIBLE);
                                featureIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    stickerView.setOnClickListener(view1 -> {
                        // Returns early, ignoring this click, when CommonUtils.isDoubleClick
                        // reports true.
                        if (CommonUtils.isDoubleClick()) {
                            return;
                        }
                        clickedName = sticker.getName();
                        CameraNewMarkUtil.markVisited("live_sticker", sticker.getName());
                        // After a successful download, notifyDataSetChanged reruns the full bind
                        // for every row, which reloads previews and reapplies state. Failure and
                        // cancellation do nothing here.
                        FilterDownloadUtils.DownloadCallback downloadListener = new FilterDownloadUtils.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                if (featureIcon.getVisibility() == View.VISIBLE) {
                                    featureIcon.setVisibility(View.INVISIBLE);
                                }
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure() {

                            }

                            @Override
                            public void onCancelled(boolean clearFilter) {

                            }
                        };
                        // State is read again at click time because it may have changed since
                        // binding. Downloading and not-downloaded stickers both go to
                        // requestDownload with the current preview drawable and the same callback.
                        int state1 = stateOf(sticker);
                        if (state1 == 1) {
                            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forLiveSticker(sticker.getName()), stickerView.getDrawable(), downloadListener, "camera", false);
                        } else if (state1 == 2) {
                            // The holder's current layout position is used rather than the bound
                            // position, which can be stale after items move. Example: with row 3
                            // selected, clicking row 3 calls onApply, refreshes row 3 and sets −1.
                            // Clicking row 5 instead refreshes row 3, selects 5, refreshes 5 and
                            // reports the sticker to the LiveStickerListener.
                            if (selectedPosition == holder.getLayoutPosition()) {
                                if (detailListener != null) {
                                    detailListener.onApply();
                                }

                                // The refresh is queued before selectedPosition is reset, so it
                                // targets the row being deselected; when that row rebinds, it sees
                                // itself as not selected.
                                notifyItemChanged(selectedPosition, payload);
                                selectedPosition = -1;
                            } else {
                                notifyItemChanged(selectedPosition, payload);
                                selectedPosition = holder.getLayoutPosition();
                                notifyItemChanged(selectedPosition, payload);

                                if (listener != null) {
                                    listener.onLiveStickerChosen(sticker);
                                }
                            }
                        } else {
                            FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forLiveSticker(sticker.getName()), stickerView.getDrawable(), downloadListener, "camera", false);
                        }
                    });

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            return;
        }

        // The marker payload, 101 and −1 all rerun the state logic without reloading the preview.
        // A −1 also stops a state-0 auto-download sticker from starting its download, so the row
        // shows its icons instead.
        if (payloads.contains(payload) || payloads.contains(101) || payloads.contains(-1)) {
            int state = stateOf(sticker);
            if (state == 2) {
                stickerView.setAlpha(1.0f);
                progressBar.setVisibility(View.INVISIBLE);
                downloadIcon.setVisibility(View.INVISIBLE);
                featureIcon.setVisibility(View.INVISIBLE);
            } else if (state == 1) {
                stickerView.setAlpha(0.5f);
                progressBar.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.INVISIBLE);
                featureIcon.setVisibility(View.INVISIBLE);
            } else {
                if (sticker.isAutoDownload() && !payloads.contains(-1)) {
                    stickerView.setAlpha(0.5f);
                    progressBar.setVisibility(View.VISIBLE);
                    downloadIcon.setVisibility(View.INVISIBLE);
                    featureIcon.setVisibility(View.INVISIBLE);
                    // Unlike the full bind, this ignores startDownload's result and doesn't mark
                    // the sticker visited.
                    FilterDownloadUtils.startDownload(FilterDownloadUtils.forLiveSticker(sticker.getName()));
                } else {
                    stickerView.setAlpha(1.0f);
                    progressBar.setVisibility(View.INVISIBLE);
                    if (sticker.isLockedByVersion() && ExitPromptHelper.isNewVersionUnlockEnabled() || sticker.isLockedByApp() && CameraLockerAlerts.isLockEnabled() || sticker.isRateLocked() && ExitPromptHelper.isRateUnlockEnabled()) {
                        downloadIcon.setVisibility(View.INVISIBLE);
                        featureIcon.setVisibility(View.VISIBLE);
                    } else {
                        downloadIcon.setVisibility(View.VISIBLE);
                        featureIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            stickerView.setSelected(selected);
            // The new mark is cleared once the row becomes the selection.
            if (stickerView.isShowNewMark() && selected) {
                stickerView.setShowNewMark(false);
            }

            return;
        }

        // Payload 1 forces the downloading look whatever stateOf says, and drops the new mark.
        if (payloads.contains(1)) {
            if (stickerView.isShowNewMark()) {
                stickerView.setShowNewMark(false);
            }
            stickerView.setAlpha(0.5f);
            progressBar.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.INVISIBLE);
            featureIcon.setVisibility(View.INVISIBLE);
        }
    }

    String getClickedName() {
        return clickedName;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    private boolean hasSelection() {
        return selectedPosition != -1;
    }

    private void clearSelection() {
        selectedPosition = -1;
    }

    /**
     * Sends the marker payload to every row, so each reruns the state refresh without reloading
     * its preview.
     */
    void refreshAll() {
        for (int i = 0; i < stickers.size(); i++) {
            notifyItemChanged(i, payload);
        }
    }

    void selectSticker(LiveSticker selectedSticker) {
        // A null or unknown sticker only resets selectedPosition. No row is notified, so a
        // previously selected row keeps its selected look until it is next bound.
        if (!stickers.contains(selectedSticker) || selectedSticker == null) {
            if (hasSelection()) {
                clearSelection();
            }
            return;
        }

        if (stickers.contains(selectedSticker)) {
            int selected = stickers.indexOf(selectedSticker);
            // A downloaded sticker moves the selection and refreshes the old and new rows. One
            // that isn't downloaded leaves the selection as it is, and is remembered in
            // clickedName if its download is running.
            if (selectedSticker.isDownloaded()) {
                notifyItemChanged(selectedPosition, payload);
                selectedPosition = selected;
                notifyItemChanged(selectedPosition, payload);
            } else {
                if (FilterDownloadUtils.isDownloading(FilterDownloadUtils.forLiveSticker(selectedSticker.getName()))) {
                    clickedName = selectedSticker.getName();
                }
            }
        }
    }

    // 1 while downloading, 2 once downloaded, 0 otherwise
    private int stateOf(LiveSticker sticker) {
        // Downloading is checked first, so a sticker whose file exists but is being downloaded
        // again reports 1. A file present with no download running gives 2.
        return FilterDownloadUtils.isDownloading(FilterDownloadUtils.forLiveSticker(sticker.getName())) ? 1 : (sticker.isDownloaded() ? 2 : 0);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {
        NewMarkImageView stickerView = null;
        ImageView downloadIcon;
        ProgressBar progressBar;
        ImageView featureIcon;

        StickerViewHolder(View itemView) {
            super(itemView);

            // Each inflated row looks up the four views it updates once and keeps them here.
            stickerView = (NewMarkImageView) itemView.findViewById(R.id.live_sticker_item_view);
            downloadIcon = (ImageView) itemView.findViewById(R.id.live_sticker_item_download_icon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.live_sticker_item_progress_bar);
            featureIcon = (ImageView) itemView.findViewById(R.id.live_sticker_item_feature_icon);
        }
    }
}
