/*
 * Grid counterpart of BeautyStickerAdapter: each sticker path of the group becomes a thumbnail
 * cell, and a tap reloads the path at full size through StickerImages before calling the listener.
 * Count and positions are read from group.getStickers() on each call, so they follow that list as
 * it stands.
 */
package com.lantavel.colorcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.colorcam.listener.StickerSelectListener;
import com.lantavel.colorcam.sticker.StickerGroup;

/**
 * Grid of the stickers of one downloaded group. A tap decodes the sticker and hands it to the
 * listener as (bitmap, sticker path, group name).
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

    private static final int THUMB_SIZE = 256;

    private final StickerGroup group;
    private final StickerSelectListener listener;

    public StickerAdapter(StickerGroup group, StickerSelectListener listener) {
        this.group = group;
        this.listener = listener;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height is a fifth of the screen width while the grid column sets the width; e.g. 1080 px
        // gives 216 px rows and 27 px padding.
        int size = parent.getResources().getDisplayMetrics().widthPixels / 5;
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        int padding = size / 8;
        imageView.setPadding(padding, padding, padding, padding);
        return new StickerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, int position) {
        final String path = group.getStickers().get(position);
        final ImageView imageView = (ImageView) holder.itemView;
        // Clears the previous sticker of a recycled holder before the new thumbnail loads.
        imageView.setImageDrawable(null);
        StickerImages.load(imageView.getContext(), path, THUMB_SIZE, imageView::setImageBitmap);
        imageView.setOnClickListener(v -> {
            if (listener != null) {
                // 0 asks for the undownsampled image; a path that cannot be loaded never reaches
                // the listener.
                StickerImages.load(v.getContext(), path, 0, bitmap -> listener.onStickerSelected(bitmap, path, group.getName()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return group.getStickers().size();
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        StickerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
