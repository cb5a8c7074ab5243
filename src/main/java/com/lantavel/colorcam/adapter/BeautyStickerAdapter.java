/*
 * Shows one square thumbnail per StickerPath in a list and, on tap, loads that sticker again at
 * full size before calling the listener. Both loads go through StickerImages, so local and bundled
 * stickers decode at once and other uris arrive later from the image loader.
 */
package com.lantavel.colorcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.listener.StickerSelectListener;

import java.util.List;

/**
 * Horizontal list of the beauty stickers of one category. A tap loads the sticker and hands it
 * to the listener as (bitmap, sticker name, sticker path).
 */
public class BeautyStickerAdapter extends RecyclerView.Adapter<BeautyStickerAdapter.BeautyStickerViewHolder> {

    /**
     * Longer-side bound for list thumbnails; a tap reloads with 0 so the listener receives the
     * undownsampled image.
     */
    private static final int THUMB_SIZE = 256;

    private final List<StickerPath> stickers;
    private final StickerSelectListener listener;

    public BeautyStickerAdapter(List<StickerPath> stickers, StickerSelectListener listener) {
        this.stickers = stickers;
        this.listener = listener;
    }

    @Override
    public BeautyStickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Square cell whose side is the bottom bar's menu height; e.g. 96 px gives a 12 px padding
        // on every side.
        int size = parent.getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_bar_upper_menus_layout_height);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        int padding = size / 8;
        imageView.setPadding(padding, padding, padding, padding);
        return new BeautyStickerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(BeautyStickerViewHolder holder, int position) {
        final StickerPath sticker = stickers.get(position);
        final ImageView imageView = (ImageView) holder.itemView;
        // A recycled holder still shows its previous sticker, so it is cleared before the new
        // thumbnail arrives.
        imageView.setImageDrawable(null);
        StickerImages.load(imageView.getContext(), sticker.getPath(), THUMB_SIZE, imageView::setImageBitmap);
        imageView.setOnClickListener(v -> {
            if (listener != null) {
                // Reloading instead of reusing the thumbnail gives the listener the full-size
                // bitmap; a sticker that never loads never reaches the listener.
                StickerImages.load(v.getContext(), sticker.getPath(), 0,
                        bitmap -> listener.onStickerSelected(bitmap, sticker.getName(), sticker.getPath()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    static class BeautyStickerViewHolder extends RecyclerView.ViewHolder {
        BeautyStickerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
