/*
 * Binds sticker group tiles in a RecyclerView. Each tile has a square preview, a name, new and
 * lock marks, and a download button. Tile size is computed once in the constructor from the screen
 * width and applied when each view is created. A full bind clears and reloads the preview, sets
 * the marks and wires two handlers: the image frame selects the group, and the button applies or
 * downloads it. Payload binds only refresh the button label or progress.
 */
package com.lantavel.colorcam.store.adapter2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.CommonUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.store.adapter.StickerAdapter.StickerListener;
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

public final class StickerAdapter extends BaseRecyclerAdapter<StickerGroup> {

    private StickerListener listener;
    private Activity activity;
    private FinishListener callback;

    /**
     * Computed once in the constructor and reused both for the view size and for the image load
     * size.
     */
    private int itemWidth;
    private int itemHeight;

    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    public StickerAdapter(Activity activity, StickerListener listener, FinishListener callback) {
        this.listener = listener;
        this.callback = callback;

        Resources resources = AppContext.getContext().getResources();
        // widthPixels / 2 is integer division before the dimensions are subtracted as floats. For
        // example, 1081 px gives 540, and with an 8 px margin and 16 px padding, 540 - 16 - 16 =
        // 508, then truncated by the cast.
        itemWidth = (int) (resources.getDisplayMetrics().widthPixels / 2 - resources.getDimension(R.dimen.sticker_store_sticker_item_margin) * 2 - resources.getDimension(R.dimen.sticker_store_recyclerview_padding_horizontal));

        // Tiles are square.
        itemHeight = itemWidth;

        this.activity = activity;
    }

    @Override
    protected boolean isForViewType(StickerGroup stickerGroup) {
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_sticker, parent, false);

        // The size is applied once when the view is created; binds do not change it.
        View thumbnail = view.findViewById(R.id.iv_sticker_image);
        ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        thumbnail.setLayoutParams(params);

        return new StickerViewHolder(view);
    }

    @Override
    protected void bindViewHolder(final StickerGroup group, RecyclerView.ViewHolder genericHolder, List<Object> payloads, boolean isExpand, boolean isItemSelected) {
        StickerViewHolder holder = (StickerViewHolder) genericHolder;
        if (payloads.isEmpty()) {
            // The image is cleared so a recycled tile does not show the previous group's preview.
            // It stays empty when the group has no preview URL.
            holder.thumbnail.setImageDrawable(null);

            // The new mark is shown when isNew returns true for this name, and hidden
            // otherwise.
            if (CameraNewMarkUtil.isNew("sticker", group.getName())) {
                holder.newMark.setVisibility(View.VISIBLE);
            } else {
                holder.newMark.setVisibility(View.GONE);
            }

            // The lock badge shows when any lock flag is set and its matching global switch is on.
            if ((group.isLockedByPrompt() && ExitPromptHelper.isRateUnlockEnabled())
                    || (group.isLockedByCameraLocker() && CameraLockerAlerts.shouldShowAlert())
                    || (group.isLockedByUnlockFeature() && ExitPromptHelper.isNewVersionUnlockEnabled())) {
                holder.unlockImage.setVisibility(View.VISIBLE);
            } else {
                holder.unlockImage.setVisibility(View.GONE);
            }

            // The item view is tagged with the display name, the same text shown in the name
            // label.
            holder.itemView.setTag(group.getShowName());
            holder.name.setText(group.getShowName());

            bindClickListeners(group, holder);

            // Tapping the image frame selects the group. The new mark is hidden only on this view
            // and not recorded, so a rebind may show it again.
            holder.itemView.findViewById(R.id.fl_sticker_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGroupSelected(group);
                    }
                    if (holder.newMark.getVisibility() == View.VISIBLE) {
                        holder.newMark.setVisibility(View.GONE);
                    }
                }
            });

            String imagePath = group.getPreviewUrl();
            // A null preview URL skips loading and leaves the cleared image empty.
            if (imagePath != null) {
                ImageSize imageSize = new ImageSize(itemWidth, itemHeight);
                ImageLoader.getInstance().displayImage(imagePath, new ImageViewAware(holder.thumbnail), imageOptions, imageSize, null, null);
            }
        } else if (payloads.contains(101)) {
            updateButtonState(group, holder);
        } else if (payloads.contains(-1)) {
            updateButtonState(group, holder);
        } else {
            // Any other payload carries the download progress
            float progress = (float) payloads.get(0);
            holder.downloadButton.setProgress(progress);
        }
    }

    private void bindClickListeners(StickerGroup group, StickerViewHolder holder) {
        updateButtonState(group, holder);
        // Only the download button gets this handler; the image frame has its own. Rapid repeated
        // taps are ignored.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isDoubleClick()) {
                    return;
                }

                if (group.isDownloaded()) {
                    // A downloaded group has its new mark cleared and recorded as visited before
                    // it is passed to onGroupDownload.
                    if (holder.newMark.getVisibility() == View.VISIBLE) {
                        holder.newMark.setVisibility(View.GONE);
                        CameraNewMarkUtil.markVisited("sticker", group.getName());
                    }
                    if (listener != null) {
                        listener.onGroupDownload(group);
                    }
                } else {
                    Drawable drawable = holder.thumbnail.getDrawable();
                    // Otherwise the download flow runs with the current preview drawable, which
                    // may be null if the image has not loaded yet. Unlocking hides the lock badge
                    // and notifies the FinishListener, and finishing clears and records the new
                    // mark.
                    FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forSticker(group.getName()), drawable, new FilterDownloadUtils.DownloadCallback() {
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
                            if (holder.newMark.getVisibility() == View.VISIBLE) {
                                holder.newMark.setVisibility(View.GONE);
                                CameraNewMarkUtil.markVisited("sticker", group.getName());
                            }
                        }
                    }, "store", true);
                }
            }
        });
    }

    private void updateButtonState(StickerGroup group, StickerViewHolder holder) {
        Resources resources = AppContext.getContext().getResources();
        int color = resources.getColor(R.color.colorAccent);
        // reset clears earlier progress first. Downloaded groups get the apply label on a filled
        // accent ripple; others get the free label on a stroked accent ripple.
        holder.downloadButton.reset();

        if (group.isDownloaded()) {
            holder.downloadButton.setText(R.string.apply);
            holder.downloadButton.setTextColor(Color.WHITE);
            holder.downloadButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(color, resources.getDimension(R.dimen.large_corner_radius)));
        } else {
            holder.downloadButton.setText(R.string.store_text_free);
            holder.downloadButton.setTextColor(color);
            holder.downloadButton.setBackgroundDrawable(ButtonBackgrounds.createStrokedRipple(color, color, resources.getDimension(R.dimen.large_corner_radius)));
        }
    }
}
