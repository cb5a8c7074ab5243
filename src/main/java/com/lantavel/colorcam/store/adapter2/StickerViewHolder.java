/*
 * Holds the views of one sticker group tile, looked up once by id in the item_store_sticker
 * layout. StickerAdapter sizes the thumbnail at creation and fills the rest on each bind.
 */
package com.lantavel.colorcam.store.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.ProgressButton;

final class StickerViewHolder extends RecyclerView.ViewHolder {
    ImageView thumbnail;
    ImageView newMark;
    TextView name;
    ProgressButton downloadButton;
    ImageView unlockImage;

    StickerViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.iv_sticker_image);
        newMark = (ImageView) itemView.findViewById(R.id.iv_sticker_new_mark_image);
        name = (TextView) itemView.findViewById(R.id.tv_sticker_name);
        downloadButton = (ProgressButton) itemView.findViewById(R.id.tv_download_button);
        unlockImage = (ImageView) itemView.findViewById(R.id.iv_sticker_unlock_image);
    }
}
