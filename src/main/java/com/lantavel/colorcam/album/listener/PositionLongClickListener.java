/*
 * Single-method callback for a long press on a list position, with its view.
 */
package com.lantavel.colorcam.album.listener;

import android.view.View;

public interface PositionLongClickListener {
    void onItemLongClick(View view, int position);
}
