/*
 * Holds the four views of a live sticker tile, found once by id in the item_store_live_sticker
 * layout so LiveStickerAdapter can bind them without searching again.
 */
package com.lantavel.colorcam.store.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.ProgressButton;

final class LiveStickerViewHolder extends RecyclerView.ViewHolder {
    ImageView thumbnail;
    ImageView newMark;
    ProgressButton downloadButton;
    ImageView unlockImage;

    public LiveStickerViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.live_sticker_image);
        newMark = (ImageView) itemView.findViewById(R.id.live_sticker_new_mark_image);
        downloadButton = (ProgressButton) itemView.findViewById(R.id.live_sticker_download_button);
        unlockImage = (ImageView) itemView.findViewById(R.id.live_sticker_unlock_image);
    }
}
