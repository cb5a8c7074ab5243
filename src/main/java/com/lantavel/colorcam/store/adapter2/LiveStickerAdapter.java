/*
 * Binds live sticker tiles in a RecyclerView. A full bind sets the new and lock marks, loads a
 * square preview and attaches one click handler shared by the thumbnail and the download button.
 * Payload binds only update the button label or its progress. Tapping a downloaded sticker passes
 * it to the listener; otherwise FilterDownloadUtils runs the unlock and download flow, and its
 * callbacks update the marks and notify the FinishListener.
 */
package com.lantavel.colorcam.store.adapter2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.CommonUtils;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter.LiveStickerListener;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.CameraLockerAlerts;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class LiveStickerAdapter extends BaseRecyclerAdapter<LiveSticker> {
    private LiveStickerListener listener;
    private  Activity activity;
    private FinishListener callback;

    public LiveStickerAdapter(Activity activity, LiveStickerListener listener,FinishListener callback) {
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    protected boolean isForViewType(LiveSticker liveSticker) {
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new LiveStickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_live_sticker, parent, false));
    }

    @Override
    protected void bindViewHolder(final LiveSticker sticker, RecyclerView.ViewHolder genericHolder, List<Object> payloads, boolean isExpand, boolean isItemSelected) {
        final LiveStickerViewHolder holder = (LiveStickerViewHolder) genericHolder;
        if (payloads.isEmpty()) {
            // Unlike filters, the new mark needs the sticker to be both new and not yet
            // downloaded.
            if (CameraNewMarkUtil.isNew("live_sticker",sticker.getName())&&!sticker.isDownloaded()){
                holder.newMark.setVisibility(View.VISIBLE);
            }else {
                holder.newMark.setVisibility(View.GONE);
            }

            // The lock badge shows when any lock flag is set and its matching global switch is on.
            // Unlike the filter cards, the download button stays visible either way.
            if ((sticker.isRateLocked()&&ExitPromptHelper.isRateUnlockEnabled())
                    ||(sticker.isLockedByApp()&&CameraLockerAlerts.shouldShowAlert())
                    ||(sticker.isLockedByVersion()&&ExitPromptHelper.isNewVersionUnlockEnabled())){
                holder.unlockImage.setVisibility(View.VISIBLE);
            }else {
                holder.unlockImage.setVisibility(View.GONE);
            }

            // The preview is requested as a square one third of the screen width, so a 1080 px
            // screen gives 360 by 360. No loading listener or placeholder is used here.
            ImageLoader.getInstance().displayImage(sticker.getStorePreviewPath(), new ImageViewAware(holder.thumbnail), imageOptions, new ImageSize(DisplayUtils.getScreenWidth() / 3, DisplayUtils.getScreenWidth() / 3), null, null);
            bindClickListeners(sticker, holder);
        } else if (payloads.contains(101)) {
            updateButtonState(sticker, holder);
        } else if (payloads.contains(-1)) {
            updateButtonState(sticker, holder);
        } else {
            // Any other payload carries the download progress
            float progress = (float) payloads.get(0);
            holder.downloadButton.setProgress(progress);
        }
    }

    /**
     * Field initializers run before the constructor body wherever they appear in the class, so
     * these options are ready before the first bind.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

    private void bindClickListeners(LiveSticker sticker, LiveStickerViewHolder holder) {
        updateButtonState(sticker, holder);

        // Rapid repeated taps are ignored so one tap cannot start two downloads.
        View.OnClickListener clickListener = view -> {
            if (CommonUtils.isDoubleClick()) {
                return;
            }

            if (sticker.isDownloaded()) {
                // A downloaded sticker has its new mark cleared and recorded as visited before it
                // is handed to the listener.
                if(holder.newMark.getVisibility()==View.VISIBLE){
                    holder.newMark.setVisibility(View.GONE);
                    CameraNewMarkUtil.markVisited("live_sticker",sticker.getName());
                }

                if (listener != null) {
                    listener.onStickerSelected(sticker);
                }
            } else {
                // Otherwise the download flow runs with the current preview drawable. Unlocking
                // hides the lock badge and notifies the FinishListener, and finishing clears and
                // records the new mark whatever the outcome.
                FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forLiveSticker(sticker.getName()), holder.thumbnail.getDrawable(), new FilterDownloadUtils.DownloadCallback() {
                    @Override
                    public void onUnlocked() {
                        if (holder.unlockImage.getVisibility() == View.VISIBLE) {
                            holder.unlockImage.setVisibility(View.GONE);
                        }

                        if (callback != null) {
                            callback.onFinished();
                        }
                    }

                    @Override
                    public void onCancelled(boolean clearSelection) {
                    }

                    @Override
                    public void onFinished(boolean downloadSucceed) {
                        if(holder.newMark.getVisibility()==View.VISIBLE){
                            holder.newMark.setVisibility(View.GONE);
                            CameraNewMarkUtil.markVisited("live_sticker",sticker.getName());
                        }
                    }
                }, "store", true);
            }
        };
        // The same handler is attached to both views, so tapping the preview does the same as
        // tapping the button.
        holder.thumbnail.setOnClickListener(clickListener);
        holder.downloadButton.setOnClickListener(clickListener);
    }

    private void updateButtonState(LiveSticker sticker, LiveStickerViewHolder holder) {
        // reset clears earlier progress first. Downloaded stickers get the apply label on a filled
        // ripple; others get the free label with a stroked ripple, both in the primary accent
        // color.
        Resources resources = AppContext.getContext().getResources();
        int color = resources.getColor(R.color.color_accent_primary);
        holder.downloadButton.reset();

        if (sticker.isDownloaded()) {
            holder.downloadButton.setText(R.string.apply);
            holder.downloadButton.setTextColor(Color.WHITE);
            holder.downloadButton.setBackground(ButtonBackgrounds.createRipple(color, resources.getDimension(R.dimen.large_corner_radius)));
        } else {
            holder.downloadButton.setText(R.string.store_text_free);
            holder.downloadButton.setTextColor(color);
            holder.downloadButton.setBackground(ButtonBackgrounds.createStrokedRipple(color, color, resources.getDimension(R.dimen.large_corner_radius)));
        }
    }
}
