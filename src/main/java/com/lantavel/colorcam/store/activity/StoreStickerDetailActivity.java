/*
 * Shows one sticker group's store detail page: a preview image, the display name, the sticker
 * count, an unlock badge, a fixed four-column grid of the group's stickers and one button that
 * either downloads or applies the group. The group arrives as the "sticker_group_bundle" extra,
 * and "autoDownload" requests a download straight away. updateDownloadButton redraws the button
 * from the group's isDownloaded state at start-up and again whenever the shared
 * FilterDownloadManager reports failure, success or cancel, while progress goes onto the button
 * directly. The download listener is registered once the button has a size and is removed in
 * onDestroy; applying routes by the "entry_from" extra.
 */
package com.lantavel.colorcam.store.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.EditPhotoActivity;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.store.adapter.StickerDetailAdapter;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.CameraLockerAlerts;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.lantavel.colorcam.widget.ProgressButton;

public class StoreStickerDetailActivity extends BaseAppCompatActivity {

    private ImageView previewImage;
    private TextView groupNameText;
    private TextView countText;
    private RecyclerView stickerRecyclerView;
    private StickerGroup stickerGroup;
    private StickerDetailAdapter adapter;
    private ProgressButton downloadButton;
    private ImageView backButton;
    private ImageView unlockIcon;
    /**
     * Download key for this group, used for both addListener and removeListener so that the
     * registration made after layout is the one dropped in onDestroy.
     */
    private StickerFile downloadTask;

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(null)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra; the next line already dereferences the group, so a
        // missing extra throws there.
        stickerGroup = getIntent().getParcelableExtra("sticker_group_bundle");
        downloadTask = FilterDownloadUtils.forSticker(stickerGroup.getName());
        boolean isDownload2Apply = getIntent().getBooleanExtra("autoDownload", false);
        AnalyticsTracker.logEvent("sticker_detial_showed", "from", getIntent().getStringExtra("from"), "name", stickerGroup.getName());
        setContentView(R.layout.activity_store_sticker_detail);
        previewImage = (ImageView) findViewById(R.id.sticker_detail_preview_iv);
        ImageLoader.getInstance().displayImage(stickerGroup.getPreviewUrl(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(previewImage), displayOptions);
        groupNameText = (TextView) findViewById(R.id.sticker_group_name_tv);
        groupNameText.setText(stickerGroup.getShowName());
        // Long names get a smaller font
        if (groupNameText.length() > 11) {
            // getTextSize is in pixels, so the new size is set with COMPLEX_UNIT_PX; a
            // 12-character name at 48px becomes 40px, while names of 11 characters or fewer keep
            // the layout size.
            int textSize = (int) groupNameText.getTextSize() - 8;
            groupNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        countText = (TextView) findViewById(R.id.sticker_group_count_tv);
        countText.setText(stickerGroup.getStickerCount() + " " + "Stickers");
        // The request is made before downloadButton and unlockIcon are looked up, which is why
        // onUnlocked checks unlockIcon for null; the button itself is drawn from the group's state
        // by updateDownloadButton below.
        if (isDownload2Apply) {
            downloadSticker();
        }
        downloadButton = (ProgressButton) findViewById(R.id.store_sticker_download_btn);
        downloadButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout can fire before the button is measured, so the listener waits for
                // a non-zero size, then removes itself so the registration with the download
                // manager happens once.
                if (downloadButton.getWidth() > 0 && downloadButton.getHeight() > 0) {
                    downloadButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FilterDownloadManager.getInstance().addListener(downloadTask, downloadCallback);
                }
            }
        });
        updateDownloadButton();

        backButton = (ImageView) findViewById(R.id.store_sticker_detail_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        unlockIcon = (ImageView) findViewById(R.id.sticker_detail_unlock_iv);
        // The badge shows when any of three lock kinds applies together with its matching switch:
        // prompt lock with rate unlock, camera locker lock with its alert, or unlock-feature lock
        // with new-version unlock.
        boolean hasUnlockAlert = (stickerGroup.isLockedByPrompt() && ExitPromptHelper.isRateUnlockEnabled()) ||
                (stickerGroup.isLockedByCameraLocker() && CameraLockerAlerts.shouldShowAlert()) || (stickerGroup.isLockedByUnlockFeature() && ExitPromptHelper.isNewVersionUnlockEnabled());
        if (hasUnlockAlert) {
            unlockIcon.setVisibility(View.VISIBLE);
        } else {
            unlockIcon.setVisibility(View.GONE);
        }
        stickerRecyclerView = (RecyclerView) findViewById(R.id.store_sticker_detail_rv);
        // Four columns, with vertical scrolling turned off in the layout manager so the grid never
        // scrolls on its own.
        GridLayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        stickerRecyclerView.setLayoutManager(layoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.store_sticker_grid_item_spacing);
        stickerRecyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels, 4));
        adapter = new StickerDetailAdapter(stickerGroup);
        stickerRecyclerView.setFocusable(false);
        stickerRecyclerView.setAdapter(adapter);
        CameraNewMarkUtil.markVisited("sticker", stickerGroup.getName());
    }

    /**
     * Rebuilds text, colours, background and click action from the current download state; it runs
     * at start-up and from the failure, success and cancel callbacks, so each of those ends in an
     * idle look.
     */
    private void updateDownloadButton() {
        int accentColor = getResources().getColor(R.color.color_accent_primary);
        int radiusInPixels = getResources().getDimensionPixelSize(R.dimen.corner_radius);
        // Clears any partial progress before the idle look is drawn.
        downloadButton.resetProgress();
        if (stickerGroup.isDownloaded()) {
            downloadButton.setTextColor(Color.WHITE);
            downloadButton.setText(getString(R.string.apply));
            downloadButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(accentColor, radiusInPixels));
        } else {
            downloadButton.setTextColor(accentColor);
            downloadButton.setText(getString(R.string.download));
            downloadButton.setBackgroundDrawable(ButtonBackgrounds.createStrokedRipple(accentColor, accentColor, radiusInPixels));
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at tap time, not when the listener was set.
                if (stickerGroup.isDownloaded()) {
                    applySticker();
                } else {
                    downloadSticker();
                }
            }
        });
    }

    /**
     * Asks FilterDownloadUtils to start the group's download, passing the preview drawable when
     * the preview view exists; progress and the final state reach the button through
     * downloadCallback, not through this callback.
     */
    private void downloadSticker() {
        FilterDownloadUtils.requestDownload(this,
                FilterDownloadUtils.forSticker(stickerGroup.getName()),
                previewImage != null ? previewImage.getDrawable() : null,
                new FilterDownloadUtils.DownloadCallback() {
                    @Override
                    public void onUnlocked() {
                        // Once the group is unlocked the badge is hidden; the null check covers
                        // the autoDownload path in onCreate.
                        if (unlockIcon != null && unlockIcon.getVisibility() == View.VISIBLE) {
                            unlockIcon.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFinished(boolean fromAlbum) {
                    }

                    @Override
                    public void onCancelled(boolean clearSelection) {
                    }
                }, "details", true);
    }

    /**
     * "entry_from" defaults to 0: 1 opens EditPhotoActivity through openApplyTarget, 0 and 2 open
     * the album, and any other value does nothing.
     */
    private void applySticker() {
        int entryFrom = getIntent().getIntExtra("entry_from", 0);
        if (entryFrom == 1) {
            openApplyTarget(entryFrom);
        } else if (entryFrom == 2 || entryFrom == 0) {
            openAlbum(stickerGroup);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity goes away so the shared manager stops calling into this
        // screen's views.
        FilterDownloadManager.getInstance().removeListener(downloadTask, downloadCallback);
        super.onDestroy();
    }

    /**
     * Receives events for downloadTask from the shared manager; start and size events are ignored.
     */
    private FilterDownloadManager.FilterDownloadListener downloadCallback = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile filterDownloadTask) {

        }

        @Override
        public void onProgress(StickerFile filterDownloadTask, float progress) {
            // Only the progress bar moves here; text and background keep the not-downloaded look
            // until a terminal event calls updateDownloadButton.
            downloadButton.setProgress(progress);
        }

        @Override
        public void onSizeReceived(StickerFile filterDownloadTask, long totalSize) {
        }

        @Override
        public void onFailed(StickerFile filterDownloadTask) {
            updateDownloadButton();
        }

        @Override
        public void onSucceeded(StickerFile filterDownloadTask) {
            updateDownloadButton();
        }

        @Override
        public void onCancelled(StickerFile filterDownloadTask) {
            updateDownloadButton();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts like back, and the item is still passed to the superclass, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With CLEAR_TOP, if the target already exists in the task, the activities above it, this one
     * included, are finished instead of a new copy being stacked on top.
     */
    private void openApplyTarget(int entryFrom) {
        Class<?> cls = getApplyTargetClass(entryFrom);
        Intent intent = new Intent(this, cls);
        intent.putExtra("apply_store_item", stickerGroup);
        intent.setAction("com.lantavel.colorcam.open.camera");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private Class<?> getApplyTargetClass(int entryFrom) {
        // 1 maps to EditPhotoActivity and every other value to MainActivity; applySticker only
        // passes 1 here, so the result is EditPhotoActivity.
        return entryFrom == 0 ?
                MainActivity.class : (entryFrom == 1 ?
                EditPhotoActivity.class : MainActivity.class);
    }

    /**
     * Opens AlbumActivity with the group and album flags as extras; it is started without a
     * result, so nothing comes back to this screen.
     */
    private void openAlbum(StickerGroup stickerGroup) {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("apply_store_item", stickerGroup);
        intent.putExtra("intent_extra_album_select_a_photo", true);
        intent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
        intent.putExtra("intent_extra_album_from_key",
                "intent_extra_album_from_home");
        startActivity(intent);
    }

    /**
     * Item offsets for the sticker grid: no top gap on the first row, spacing above every later
     * row, and a fixed 4dp margin on both sides of each cell.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        private int spanCount;

        private int sideMargin;

        GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
            sideMargin = DisplayUtils.dpToPx(4);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Row index from layout position: with four columns, position 5 is row 1 and gets
            // spacing on top, while positions 0 to 3 are row 0 and get none.
            int row = parent.getChildLayoutPosition(view) / spanCount;
            outRect.top = (row == 0 ? 0 : spacing);
            outRect.left = sideMargin;
            outRect.right = sideMargin;
        }
    }

}
