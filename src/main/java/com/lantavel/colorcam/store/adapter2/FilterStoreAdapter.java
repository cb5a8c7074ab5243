/*
 * Shows store filter cards in a RecyclerView. Each card has a filtered thumbnail with an original
 * image beneath it, lock and new marks, and a ProgressButton that either applies a downloaded
 * filter or starts a download. A full bind (empty payloads) sets every view, wires the click
 * handlers and loads the filtered image. Once that image has loaded, the original is loaded and a
 * touch listener is installed: pressing hides the filtered image, and releasing sweeps it back in
 * with a one-second clip animation. Partial binds with payloads refresh only the button's label or
 * progress. Pulse animators are kept per holder in a map, so a press can cancel the sweep started
 * by the previous release.
 */
package com.lantavel.colorcam.store.adapter2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.CommonUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.store.adapter.FilterAdapter.FilterListener;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.CameraLockerAlerts;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FilterStoreAdapter extends BaseRecyclerAdapter<FilterInfo> {

    private int itemHeight;
    private FilterListener listener;
    private Activity activity;
    private FinishListener callback;
    /**
     * Solid color shown in the thumbnail while its image loads; all cards share it.
     */
    private final Drawable placeholderDrawable = new ColorDrawable(0xffe8e8e8);
    /**
     * Holds the latest pulse animator for each holder. startPulse replaces the entry, and
     * stopPulse cancels it if it is still running.
     */
    private final Map<FilterViewHolder, Animator> pulseAnimators = new HashMap<>();
    private int screenWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;

    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    public FilterStoreAdapter(Activity activity, FilterListener listener, FinishListener callback) {
        this.listener = listener;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    protected boolean isForViewType(FilterInfo filterInfo) {
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // The thumbnail and the original share this height, a fixed fraction of screen width: a
        // 1000 px screen gives (int) 537.037 = 537 px. Both images are later requested at this
        // size.
        itemHeight = (int) (screenWidth * 0.537037f);

        FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_filter, parent, false));

        holder.thumbnail.getLayoutParams().height = itemHeight;
        // Giving both images the same height lets the original fill the same area when the
        // filtered thumbnail is hidden or clipped.
        holder.originalImage.getLayoutParams().height = itemHeight;

        return holder;
    }

    /**
     * A filter counts as locked when any of its lock flags is set and the matching global switch
     * is on. For example, a rate-locked filter is treated as unlocked while isRateUnlockEnabled
     * returns false.
     */
    private boolean isLocked(FilterInfo info) {
        return (info.isUnlockByRate() && ExitPromptHelper.isRateUnlockEnabled())
                || (info.isDownloadableApp() && CameraLockerAlerts.shouldShowAlert())
                || (info.isNeedNewVersionToUnlock() && ExitPromptHelper.isNewVersionUnlockEnabled());
    }

    @Override
    protected void bindViewHolder(final FilterInfo info, RecyclerView.ViewHolder genericHolder, List<Object> payloads, boolean isExpand, boolean isItemSelected) {
        final FilterViewHolder holder = (FilterViewHolder) genericHolder;

        // An empty payload list means a full bind. Any payload means only the status button needs
        // refreshing.
        if (payloads.isEmpty()) {
            // The new mark is shown when isNew returns true for this name, and hidden
            // otherwise.
            if (CameraNewMarkUtil.isNew("filter", info.getName())){
                holder.newMark.setVisibility(View.VISIBLE);
            }else {
                holder.newMark.setVisibility(View.GONE);
            }

            // A locked card shows the unlock image in place of the status button. Both views get
            // the same click handler in bindClickListeners.
            if (isLocked(info)) {
                holder.unlockImage.setVisibility(View.VISIBLE);
                holder.statusButton.setVisibility(View.GONE);
            } else {
                holder.unlockImage.setVisibility(View.GONE);
                // The status button is shown only in edit mode. Outside edit mode, its visibility
                // here is left as it already was.
                if (isEditMode()) {
                    holder.statusButton.setVisibility(View.VISIBLE);
                }
            }

            holder.title.setText(info.getName());
            holder.description.setText(info.getDescription());

            // Edit mode hides the short name and the description. Neither is made visible again on
            // the other path.
            if (isEditMode()) {
                holder.shortName.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
            }

            // Tapping the thumbnail reports the filter. The new mark is hidden only for unlocked
            // filters and only on this view; it is not marked visited, so a rebind shows it again.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFilterSelected(info);

                    if(holder.newMark.getVisibility()==View.VISIBLE
                            &&!isLocked(info)){
                        holder.newMark.setVisibility(View.GONE);
                    }
                }
            });

            // This also resets the button to match the current download state.
            bindClickListeners(info, holder);

            ImageSize imageSize = new ImageSize(screenWidth, itemHeight);
            // The filtered image is requested at screen width by itemHeight, with the placeholder
            // set when loading starts. Only on success is loadOriginalImage called, so the
            // original and the press-to-compare handler appear only after the filtered image is
            // present.
            ImageLoader.getInstance().displayImage(info.getStorePath(), new ImageViewAware(holder.thumbnail), imageOptions, imageSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.thumbnail.setImageDrawable(placeholderDrawable);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadOriginalImage(info, holder, imageSize);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, null);
        } else if (payloads.contains(101)) {
            updateButtonState(info, holder);
        } else if (payloads.contains(-1)) {
            updateButtonState(info, holder);
        } else {
            // Any other payload carries the download progress
            float progress = (float) payloads.get(0);
            holder.statusButton.setProgress(progress);
        }
    }

    private boolean isEditMode() {
        // Edit mode depends entirely on the listener's selected position being 1. It is read again
        // on every bind and click, so it reflects the listener's current state.
        return listener.getSelectedPosition() == 1;
    }

    /**
     * Loads the unfiltered image into the view beneath the thumbnail at the same size. When it
     * finishes, it attaches the press-and-release comparison to the thumbnail.
     */
    private void loadOriginalImage(FilterInfo info, FilterViewHolder holder, ImageSize imageSize) {
        ImageLoader.getInstance().displayImage(info.getOriginalPath(), new ImageViewAware(holder.originalImage), imageOptions, imageSize, new ImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Holding the card hides the filtered image and shows the original underneath
                holder.thumbnail.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Pressing hides the filtered image and cancels any sweep, so the original
                        // shows in full. Releasing starts a new sweep from zero width and then
                        // shows the thumbnail, so the filtered image grows back from the left over
                        // one second. Cancel only restores visibility.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.thumbnail.setVisibility(View.INVISIBLE);
                            stopPulse(holder);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            startPulse(holder);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }

                        // Returning false lets the view go on handling the touch, so the click
                        // listener set in bindViewHolder still fires on a tap.
                        return false;
                    }
                });
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        }, null);
    }

    /**
     * Each release builds a new animator and stores it before starting. This replaces the previous
     * map entry, so stopPulse always targets the newest sweep.
     */
    private void startPulse(FilterViewHolder holder) {
        Animator animator = createPulseAnimator(holder);
        pulseAnimators.put(holder, animator);
        animator.cancel();
        animator.start();
    }

    private void stopPulse(FilterViewHolder holder) {
        Animator animator = pulseAnimators.get(holder);
        // Only a running animator is cancelled. Cancelling fires the cancel listener, which
        // restores the full-width clip.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private ValueAnimator createPulseAnimator(final FilterViewHolder holder) {
        // Animates from 0 to 1 over 1000 ms, once. Each frame clips the thumbnail to that fraction
        // of its width, and cancelling sets the clip back to full width, so an interrupted sweep
        // does not leave the image cut off.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.setRepeatCount(0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setRevealProgress(1, holder);

                super.onAnimationCancel(animation);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // The value is clamped to 0..1 so the clip width stays inside the view.
                progress = Math.max(0, progress);
                progress = Math.min(1, progress);
                setRevealProgress(progress, holder);
            }
        });

        return animator;
    }

    private void setRevealProgress(float progress,FilterViewHolder holder) {
        // The clip keeps the left part of the thumbnail. For a 1080 px wide view at progress 0.25,
        // the visible rect is 0..270 by the full height, and the rest of the card shows the
        // original beneath.
        ViewCompat.setClipBounds(holder.thumbnail, new Rect(0, 0, (int) (holder.thumbnail.getWidth() * progress), holder.thumbnail.getHeight()));
    }

    /**
     * The status button and the unlock image share one handler, so tapping either applies or
     * downloads the filter.
     */
    private void bindClickListeners(FilterInfo info, FilterViewHolder holder) {
        updateButtonState(info, holder);
        View.OnClickListener clickListener = view -> {
            // Rapid repeated taps are dropped, so one tap cannot start two downloads.
            if (CommonUtils.isDoubleClick()) {
                return;
            }

            if (info.isDownloaded()) {
                // For a downloaded filter, the new mark is cleared and recorded as visited, which
                // keeps it hidden after later rebinds. The listener is then asked to apply the
                // filter through onFilterDownload.
                if(holder.newMark.getVisibility()==View.VISIBLE){
                    holder.newMark.setVisibility(View.GONE);
                    CameraNewMarkUtil.markVisited("filter",info.getName());
                }

                if (listener != null) {
                    listener.onFilterDownload(info);
                }
            } else {
                // Otherwise FilterDownloadUtils handles unlocking and downloading, using the
                // current thumbnail drawable. onUnlocked hides the lock badge and notifies the
                // FinishListener. onFinished clears and records the new mark whether or not the
                // download succeeded.
                FilterDownloadUtils.requestDownload(activity, FilterDownloadUtils.forFilter(info.getName()), holder.thumbnail.getDrawable(), new FilterDownloadUtils.DownloadCallback() {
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
                            CameraNewMarkUtil.markVisited("filter",info.getName());
                        }
                    }
                }, "store", true);
            }
        };

        holder.statusButton.setOnClickListener(clickListener);
        holder.unlockImage.setOnClickListener(clickListener);
    }

    private void updateButtonState(FilterInfo info, FilterViewHolder holder) {
        Resources resources = AppContext.getContext().getResources();
        int color = resources.getColor(R.color.colorAccent);
        // reset runs first so any earlier progress is cleared. A downloaded filter gets the apply
        // label in white on a filled accent ripple; any other filter gets the free label in accent
        // color on a stroked ripple.
        holder.statusButton.reset();

        if (info.isDownloaded()) {
            holder.statusButton.setText(R.string.apply);
            holder.statusButton.setTextColor(Color.WHITE);
            holder.statusButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(color, resources.getDimension(R.dimen.large_corner_radius)));
        } else {
            holder.statusButton.setText(R.string.store_text_free);
            holder.statusButton.setTextColor(color);
            holder.statusButton.setBackgroundDrawable(ButtonBackgrounds.createStrokedRipple(color, color, resources.getDimension(R.dimen.large_corner_radius)));
        }
    }
}
