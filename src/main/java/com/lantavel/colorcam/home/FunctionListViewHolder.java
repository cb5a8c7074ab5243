/*
 * Holds the inner grid RecyclerView (rv_func_items) and the card view of a home function section,
 * both looked up once when the holder is made.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lantavel.colorcam.R;

final class FunctionListViewHolder extends RecyclerView.ViewHolder {

    RecyclerView recyclerView;
    CardView cardView;

    FunctionListViewHolder(View itemView) {
        super(itemView);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_func_items);
        cardView = (CardView)itemView.findViewById(R.id.card_view);
    }
}
