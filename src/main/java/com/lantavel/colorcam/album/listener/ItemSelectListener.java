/*
 * Single-method callback that hands over a selected album item.
 */
package com.lantavel.colorcam.album.listener;

import com.lantavel.colorcam.album.adapter.AlbumAdapter.AlbumItem;

public interface ItemSelectListener {
    void onItemSelected(AlbumItem albumItem);
}
