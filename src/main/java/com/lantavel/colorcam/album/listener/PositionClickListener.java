package com.lantavel.colorcam.album.listener;

import android.view.View;

/**
 * Click callback that reports the adapter position rather than the item itself.
 */
public interface  PositionClickListener {
    /**
     * Called when an item has been clicked
     *
     * @param view     The view that is clicked
     * @param position The position of the clicked item in the list
     */
    void onItemClick(View view, int position);
}
