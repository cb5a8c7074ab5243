/*
 * Supplies BeautyStickerEditView with the stickers BeautyStickerUtils returns for the "blush" key;
 * everything else is inherited unchanged.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class BlushStickerEditView extends BeautyStickerEditView {

    public BlushStickerEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("blush");
    }
}
