/*
 * Shows one icon tab per sticker group in a RecyclerView and tracks which tab is selected. Binding
 * loads the group's icon through Universal Image Loader and marks the tab selected when its
 * position equals selectedIndex. A tap reports the position to the OnTabClickListener and then
 * moves the selection. Moving the selection rebinds the old and new tabs so their selected state
 * updates.
 */
package com.lantavel.colorcam.sticker;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.feature.common.DrawableUtils;
import com.lantavel.colorcam.R;

import java.util.ArrayList;
import java.util.List;

public class StickerTabAdapter extends RecyclerView.Adapter {

    /**
     * Icons are cached in memory and on disk, show a vector loading drawable until ready, and are
     * scaled exactly to the requested size.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private List<StickerGroup> groups;
    /**
     * Starts at 0, so the first tab shows as selected before any tap.
     */
    private int selectedIndex;
    private OnTabClickListener listener;

    public StickerTabAdapter(List<StickerGroup> groups, OnTabClickListener listener) {
        this.groups = new ArrayList<>();
        selectedIndex = 0;
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(DrawableUtils.getVectorDrawable(AppContext.getContext(), R.drawable.sticker_detail_loading))
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
        this.groups = groups;
        this.listener = listener;
    }

    class StickerTabViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        StickerTabViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.sticker_tab_icon);
        }
    }

    public StickerTabViewHolder inflateTab(ViewGroup parent, int viewType) {
        return new StickerTabViewHolder(LayoutInflater.from(AppContext.getContext()).inflate(R.layout.sticker_tab_item, parent, false));
    }

    public void bindTab(StickerTabViewHolder viewHolder, final int position) {
        ImageView imageView = viewHolder.icon;
        StickerGroup group = groups.get(position);

        // Icons are requested as a square of the tab image width, for example 48 by 48 px if the
        // dimension resolves to 48.
        int widthSize = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_tab_image_width);
        // The click handler is attached on every bind, whatever becomes of the icon, and it keeps
        // the position from this bind.
        imageView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTabClicked(position);
            }
            StickerTabAdapter.this.setSelectedIndex(position);
        });
        ImageLoader.getInstance().displayImage(group.getIconUrl(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView),
                displayOptions, new com.nostra13.universalimageloader.core.assist.ImageSize(widthSize, widthSize), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Dims the icon to 30% opacity while it loads; only a completed load
                        // restores full opacity.
                        view.setAlpha(0.3f);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setAlpha(1f);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, null);

        // Both branches are needed because views are recycled: a view that was selected at another
        // position must be cleared.
        if (position == selectedIndex) {
            imageView.setSelected(true);
        } else {
            imageView.setSelected(false);
        }

    }

    /**
     * Notifies the old position before switching and the new one after, so both tabs rebind. For
     * example, moving from 2 to 5 rebinds tab 2 as unselected and tab 5 as selected; tapping the
     * current tab rebinds it twice.
     */
    public void setSelectedIndex(int index) {
        notifyItemChanged(selectedIndex);
        selectedIndex = index;
        notifyItemChanged(selectedIndex);
    }

    /**
     * Leaves selectedIndex unchanged, so the same position stays selected in the new list.
     */
    public void setGroups(List<StickerGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates StickerTabViewHolder instances.
        bindTab((StickerTabViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateTab(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public interface OnTabClickListener {
        void onTabClicked(int position);
    }
}
