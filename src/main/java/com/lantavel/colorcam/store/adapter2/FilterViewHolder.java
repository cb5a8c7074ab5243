/*
 * Caches the views of one store filter card, looked up once by id so binding does not search the
 * layout again. FilterStoreAdapter and FilterGroupAdapter both use it with the item_store_filter
 * layout.
 */
package com.lantavel.colorcam.store.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.ProgressButton;

final class FilterViewHolder extends RecyclerView.ViewHolder {
    ImageView thumbnail;
    ImageView originalImage;
    ImageView newMark;
    TextView shortName;
    TextView title;
    TextView description;
    ProgressButton statusButton;
    ImageView unlockImage;

    FilterViewHolder(View itemView) {
        super(itemView);

        // findViewById returns null when the layout lacks an id, and each cast throws
        // ClassCastException if the view found has another type.
        thumbnail = (ImageView) itemView.findViewById(R.id.filter_image);
        originalImage = (ImageView) itemView.findViewById(R.id.store_filter_original_iv);
        newMark= (ImageView) itemView.findViewById(R.id.filter_new_mark_image);
        shortName = (TextView) itemView.findViewById(R.id.filter_short_name);
        title = (TextView) itemView.findViewById(R.id.filter_name);
        description = (TextView) itemView.findViewById(R.id.filter_description);
        statusButton = (ProgressButton) itemView.findViewById(R.id.filter_status);
        unlockImage = (ImageView) itemView.findViewById(R.id.filter_unlock_image);
    }
}
