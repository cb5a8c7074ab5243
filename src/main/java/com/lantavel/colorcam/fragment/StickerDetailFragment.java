/*
 * Shows one sticker group in one of three states: a download card with preview, name, count and
 * download button; a progress spinner while an automatic download runs; or a grid of the stickers.
 * refreshState picks the starting state from the group's flags when the view is created. Later, a
 * failed or cancelled download returns to the card, while an update notification naming this group
 * switches to the grid. The download listener and the notification observer are registered in
 * onCreateView and removed in onDestroyView, so both are tied to the view's lifetime.
 */
package com.lantavel.colorcam.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.feature.common.RoundCornerImageView;
import com.tormerio.feature.common.DrawableUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.StickerAdapter;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.listener.StickerSelectListener;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.CameraLockerAlerts;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.lantavel.colorcam.widget.ProgressButton;

public class StickerDetailFragment extends Fragment {

    /**
     * Taken from the activity when the grid is shown; stays null if the activity is not a
     * StickerSelectListener.
     */
    private StickerSelectListener host;
    private StickerAdapter adapter;
    private StickerGroup stickerGroup;
    /**
     * True keeps the spacer in the download card at weight 1; false collapses it to weight 0.
     */
    private boolean shiftLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View downloadContainer;
    private int columnCount;
    /**
     * Built from the group name; the key under which downloadListener is added and removed.
     */
    private StickerFile downloadItem;
    private ProgressButton downloadButton;
    /**
     * Kept so a repeated grid setup can remove the previous decoration before adding a new one.
     */
    private GridSpacingDecoration spacingDecoration;

    public static Fragment newInstance(StickerGroup stickerGroup, boolean shiftLayout) {
        StickerDetailFragment fragment = new StickerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("sticker_group", stickerGroup);
        bundle.putBoolean("sticker_detail_shift_layout", shiftLayout);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The column count comes from an integer resource and feeds both the grid layout manager
        // and the spacing decoration.
        columnCount = com.tormerio.app.framework.AppContext.getContext().getResources().getInteger(R.integer.sticker_column_num);

        stickerGroup = getArguments().getParcelable("sticker_group");
        // Without a group, the activity's back stack is popped and downloadItem and shiftLayout
        // keep their defaults.
        if (stickerGroup == null) {
            getActivity().getFragmentManager().popBackStack();
        } else {
            downloadItem = FilterDownloadUtils.forSticker(stickerGroup.getName());
            shiftLayout = getArguments().getBoolean("sticker_detail_shift_layout", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root is not attached here; onCreateView returns it for
        // the fragment manager to add.
        View view = View.inflate(getContext(), R.layout.fragment_sticker_detail, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.stickers_recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.stickers_progress_bar);
        downloadContainer = view.findViewById(R.id.sticker_download_container);

        Space space = (Space) downloadContainer.findViewById(R.id.place_holder);
        // The spacer's height is 0, so its size comes only from its weight: 0 collapses it, and 1
        // lets it take a share of the card's leftover space.
        if (!shiftLayout) {
            // remove space if centered layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            params.weight = 0;
            space.setLayoutParams(params);
        } else {
            // add space for shift layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1;
            space.setLayoutParams(params);
        }

        // The views are bound above, so showState can set their visibility.
        refreshState();

        // Registered per view and removed in onDestroyView with the same downloadItem key.
        FilterDownloadManager.getInstance().addListener(downloadItem, downloadListener);

        com.tormerio.commons.notification.NotificationCenter.addObserver("sticker_update_finish", updateListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Auto-download groups that are not yet downloaded start downloading and show the spinner
     * (state 1); other groups that are not downloaded show the download card (0); downloaded
     * groups show the grid (2).
     */
    private void refreshState() {
        if (stickerGroup.shouldAutoDownload() && !stickerGroup.isDownloaded()) {
            FilterDownloadUtils.startDownload(FilterDownloadUtils.forSticker(stickerGroup.getName()));
            showState(1);
        } else if (!stickerGroup.isDownloaded()) {
            showState(0);
        } else {
            showState(2);
        }
    }

    /**
     * 0:not downloaded
     * 1:downloading
     * 2.downloaded
     */
    private void showState(int state) {
        switch (state) {
            case 0: {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downloadContainer.setVisibility(View.VISIBLE);

                RoundCornerImageView previewView = (RoundCornerImageView) downloadContainer.findViewById(R.id.sticker_store_preview_iv);

                // The preview loads through the image loader with displayOptions. This listener
                // only changes padding and alpha, so a failed or cancelled load keeps the 30 dp
                // padding and half alpha.
                ImageLoader.getInstance().displayImage(stickerGroup.getPreviewUrl(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(previewView), displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        int paddingValue = DisplayUtils.dpToPx(30);
                        view.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
                        view.setAlpha(0.5f);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setAlpha(1f);
                        view.setPadding(0, 0, 0, 0);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                final ImageView unlockIcon = (ImageView) downloadContainer.findViewById(R.id.sticker_unlock_feature_iv);
                // The unlock icon shows if any of the three lock kinds applies to this group and
                // its matching lock check is active.
                if ((stickerGroup.isLockedByPrompt() && ExitPromptHelper.isPromptLockActive()) || (stickerGroup.isLockedByCameraLocker() && CameraLockerAlerts.shouldShowAlert()) || (stickerGroup.isLockedByUnlockFeature() && ExitPromptHelper.isUnlockFeatureActive())) {
                    unlockIcon.setVisibility(View.VISIBLE);
                } else {
                    unlockIcon.setVisibility(View.GONE);
                }

                TextView nameView = (TextView) downloadContainer.findViewById(R.id.sticker_show_name_tv);
                nameView.setText(stickerGroup.getShowName());

                TextView countView = (TextView) downloadContainer.findViewById(R.id.sticker_show_count_tv);
                countView.setText(stickerGroup.getStickerCount() + " Stickers");

                // Kept in a field so downloadListener can push progress into it.
                downloadButton = (ProgressButton) downloadContainer.findViewById(R.id.sticker_download_btn);
                updateDownloadButton();

                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rapid repeat taps are ignored; the preview's current drawable is passed
                        // along with the download request.
                        if (!com.tormerio.feature.common.CommonUtils.isDoubleClick()) {
                            FilterDownloadUtils.requestDownload(getActivity(), downloadItem, previewView.getDrawable(), new FilterDownloadUtils.DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    // hide the unlock icon once unlocked
                                    if (unlockIcon.getVisibility() == View.VISIBLE) {
                                        unlockIcon.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onFailure() {

                                }

                                @Override
                                public void onCancelled(boolean share) {

                                }
                            }, "edit", false);
                        }
                    }
                });
            }
            break;

            // Only the spinner is visible while downloading.
            case 1: {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloadContainer.setVisibility(View.GONE);
            }
            break;

            case 2: {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                downloadContainer.setVisibility(View.GONE);

                // A new layout manager is set each time the grid is shown.
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));

                int spacingInPixels = com.tormerio.app.framework.AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_grid_item_spacing);
                // Removing the old decoration first keeps the offsets from stacking when
                // showState(2) runs again, such as after an update notification.
                if (spacingDecoration != null) {
                    recyclerView.removeItemDecoration(spacingDecoration);
                }
                // The item count fixes which row is last, for the bottom spacing.
                spacingDecoration = new GridSpacingDecoration(spacingInPixels, columnCount, stickerGroup.getStickers().size());
                recyclerView.addItemDecoration(spacingDecoration);

                if (getActivity() instanceof StickerSelectListener) {
                    host = (StickerSelectListener) getActivity();
                }

                // A new adapter replaces any earlier one; host may be null here.
                adapter = new StickerAdapter(stickerGroup, host);
                recyclerView.setAdapter(adapter);
            }
            break;

            default:
                break;
        }
    }


    /**
     * Built once per fragment instance from the application context, so it does not need the
     * fragment to be attached. Images are cached in memory and on disk and scaled exactly to the
     * view.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(null)
            .showImageOnLoading(DrawableUtils.getVectorDrawable(com.tormerio.app.framework.AppContext.getContext(), R.drawable.sticker_detail_loading)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).build();


    private FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onProgress(StickerFile item, float progress) {
            // Progress is only drawn once the card has set downloadButton and while the button's
            // own visibility is VISIBLE.
            if (downloadButton != null && downloadButton.getVisibility() == View.VISIBLE) {
                downloadButton.setProgress(progress);
            }
        }

        // A failed or cancelled download returns to the download card, rebuilding its preview and
        // click listener.
        @Override
        public void onFailed(StickerFile item) {
            showState(0);
        }

        // Success does not change the view here; in this class the grid follows a matching update
        // notification.
        @Override
        public void onSucceeded(StickerFile item) {

        }

        @Override
        public void onCancelled(StickerFile item) {
            showState(0);
        }

        @Override
        public void onSizeReceived(StickerFile item, long bytesWritten) {
        }

        @Override
        public void onStarted(StickerFile item) {
        }
    };

    private NotificationObserver updateListener = new NotificationObserver() {
        @Override
        public void onReceive(String eventName, com.tormerio.commons.data.DataBundle eventArgs) {
            // Only the update event with arguments is handled, and only for the group whose name
            // matches this one.
            if (TextUtils.equals(eventName, "sticker_update_finish") && eventArgs != null) {
                if (eventArgs.getString("key_sticker_name").equals(stickerGroup.getName())) {
                    showState(2);
                    // showState(2) has just created this adapter.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Both registrations from onCreateView are undone so no callbacks reach the destroyed
        // views.
        com.tormerio.commons.notification.NotificationCenter.removeObserver(updateListener);
        FilterDownloadManager.getInstance().removeListener(downloadItem, downloadListener);

        super.onDestroyView();
    }

    /**
     * Not downloaded: accent text on a transparent button labeled download. Downloaded: white text
     * on an accent ripple labeled apply.
     */
    private void updateDownloadButton() {
        int buttonBackgroundColor = getResources().getColor(R.color.color_accent_primary);
        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius);
        if (!stickerGroup.isDownloaded()) {
            downloadButton.setTextColor(buttonBackgroundColor);
            downloadButton.setText(getString(R.string.download));
            downloadButton.setBackgroundDrawable(ButtonBackgrounds.createTransparentButton(buttonBackgroundColor, cornerRadius));
        } else {
            downloadButton.setTextColor(Color.WHITE);
            downloadButton.setText(getString(R.string.apply));
            downloadButton.setBackgroundDrawable(ButtonBackgrounds.createRipple(buttonBackgroundColor, (float) cornerRadius));
        }
    }

    /**
     * Adds top spacing above every row except the first, and extra bottom spacing under the last
     * row.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int topSpacing;
        private int spanCount;
        private int lastRowIndex;
        private int lastRowSpacing;

        /**
         * @param spacing pixels between items
         */
        GridSpacingDecoration(int spacing, int spanCount, int itemSize) {
            this.topSpacing = spacing;
            this.spanCount = spanCount;
            // Row index of the last item: 10 items in 4 columns give 10 % 4 = 2, so the last row
            // is 10 / 4 = 2; 8 items give 8 / 4 - 1 = 1; 0 items give -1, which no row matches.
            lastRowIndex = (itemSize % spanCount == 0) ? (itemSize / spanCount - 1) :
                    (itemSize / spanCount);
            lastRowSpacing = com.tormerio.app.framework.AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_last_row_spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // The row is the adapter position divided by the column count; position 5 in 4 columns
            // is row 1 and gets topSpacing.
            if (parent.getChildAdapterPosition(view) / spanCount == 0) {
                outRect.top = 0;
            } else {
                outRect.top = topSpacing;
            }

            // Only the last row sets a bottom offset; the other sides keep the zero that
            // RecyclerView sets before asking each decoration.
            if (parent.getChildAdapterPosition(view) / spanCount == lastRowIndex) {
                outRect.bottom = lastRowSpacing;
            }

        }
    }
}
