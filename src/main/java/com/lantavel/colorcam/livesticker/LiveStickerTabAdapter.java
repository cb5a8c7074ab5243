/*
 * Draws a horizontal strip of group tabs and highlights the selected one. Each tab has a fixed
 * width, and its icon is loaded from the group's tab image path; every tab except the selected one
 * is grayed. The adapter tracks the selected position and the groups whose new mark has been
 * cleared. A full bind decides the new mark, recolors the tab, attaches the click handler and
 * loads the icon. A bind carrying the selection payload only recolors. setSelectedPosition
 * notifies the old and new positions with that payload.
 */
package com.lantavel.colorcam.livesticker;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.DrawableUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.widget.NewMarkImageView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiveStickerTabAdapter extends RecyclerView.Adapter {
    private List<LiveStickerGroup> groups;
    private OnTabSelectedListener tabListener;
    /**
     * Starts at 0, so the first tab is highlighted before any selection is made.
     */
    private int selectedPosition = 0;
    /**
     * Names of groups that have been selected at least once. Kept only in memory for this adapter,
     * it stops their new mark from returning on later binds.
     */
    private Set<String> newMarkShownGroups;
    private final ColorMatrixColorFilter grayFilter;
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).showImageOnLoading(DrawableUtils.getVectorDrawable(AppContext.getContext(), R.drawable.sticker_detail_loading))
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true).build();
    /**
     * An identity token: payloads.contains falls back to Object.equals, so only this instance
     * matches the selection branch.
     */
    private Object selectionPayload = new Object();
    /**
     * Tab width: the screen width minus the sticker_tab_height dimension, split six ways. For
     * example, (1080 - 120) / 6 = 160 px.
     */
    private final int tabWidth = (int) ((DisplayUtils.screenWidth - AppContext.getContext().getResources().getDimension(R.dimen.sticker_tab_height)) / 6f);

    LiveStickerTabAdapter(List<LiveStickerGroup> groups, OnTabSelectedListener listener) {
        this.groups = groups;
        this.tabListener = listener;
        newMarkShownGroups = new HashSet<>();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1f);
        // Saturation 0 removes all colour, so filtered icons draw in gray.
        grayFilter = new ColorMatrixColorFilter(matrix);
    }


    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createTabHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindTab((TabViewHolder) holder, position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
        bindTabWithPayloads((TabViewHolder) holder, position, payloads);
    }

    public TabViewHolder createTabHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_sticker_tab_item, parent, false);
        TabViewHolder holder = new TabViewHolder(view);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }

    public void bindTab(TabViewHolder holder, int position) {
        // An empty payload list sends the bind down the full-bind branch.
        bindTabWithPayloads(holder, position, Collections.emptyList());
    }

    public void bindTabWithPayloads(TabViewHolder holder, int position, List<Object> payloads) {
        final NewMarkImageView newMarkImageView = holder.icon;
        final LiveStickerGroup group = groups.get(position);
        boolean isTabSelected = selectedPosition == position;

        if (payloads.isEmpty()) {
            // The mark is shown only when the tab is not selected, CameraNewMarkUtil reports a new
            // sticker in the group, and the group has not been selected before in this adapter.
            if (isTabSelected || !CameraNewMarkUtil.hasNewLiveSticker(group) || newMarkShownGroups.contains(group.getName())) {
                newMarkImageView.setShowNewMark(false);
            } else {
                newMarkImageView.setShowNewMark(true);
            }

            updateTabState(isTabSelected, newMarkImageView, group);
            // The click handler is attached on every full bind, whatever becomes of the image,
            // and it keeps the position from this bind.
            newMarkImageView.setOnClickListener((v) -> {
                // The host's onTabSelected moves the pager, and its page listener then sets this
                // same position again.
                setSelectedPosition(position);
                tabListener.onTabSelected(position);
            });
            // Shows the sticker_detail_loading drawable until the image arrives and caches the
            // image in memory and on disk. The listener methods do nothing.
            ImageLoader.getInstance().displayImage(group.getTabImagePath(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(newMarkImageView), imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else if (payloads.contains(selectionPayload)) {
            updateTabState(isTabSelected, newMarkImageView, group);
        }
    }


    /**
     * Selecting a tab records its group in newMarkShownGroups and hides the mark. The check at the
     * start of a full bind then keeps that mark hidden afterwards.
     */
    private void updateTabState(boolean isTabSelected, NewMarkImageView newMarkImageView, LiveStickerGroup group) {
        if (isTabSelected) {
            newMarkShownGroups.add(group.getName());
            newMarkImageView.setColorFilter(null);
            if (newMarkImageView.isShowNewMark()) {
                newMarkImageView.setShowNewMark(false);
            }
        } else {
            newMarkImageView.setColorFilter(grayFilter);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    class TabViewHolder extends RecyclerView.ViewHolder {
        NewMarkImageView icon;

        TabViewHolder(View tabView) {
            super(tabView);
            icon = (NewMarkImageView) tabView.findViewById(R.id.live_sticker_tab_icon);
        }
    }

    /**
     * The old position is notified before the field changes and the new one after. For example,
     * moving from 2 to 4 regrays tab 2 and colors tab 4; passing the current position notifies the
     * same item twice.
     */
    void setSelectedPosition(int position) {
        notifyItemChanged(selectedPosition, selectionPayload);
        selectedPosition = position;
        notifyItemChanged(selectedPosition, selectionPayload);
    }
}
