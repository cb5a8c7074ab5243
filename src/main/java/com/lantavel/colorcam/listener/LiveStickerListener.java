/*
 * Single callback that receives the LiveSticker that was chosen.
 */
package com.lantavel.colorcam.listener;

import com.lantavel.colorcam.livesticker.LiveSticker;

public interface LiveStickerListener {
    void onLiveStickerChosen(LiveSticker sticker);
}
