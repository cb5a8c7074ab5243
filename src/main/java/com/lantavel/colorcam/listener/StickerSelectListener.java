/*
 * Delivers a chosen sticker's bitmap together with its id and group id.
 */
package com.lantavel.colorcam.listener;

import android.graphics.Bitmap;

public interface StickerSelectListener {
    void onStickerSelected(Bitmap bitmap, String id, String groupId);
}
