/*
 * Supplies BeautyStickerEditView with the stickers BeautyStickerUtils returns for the "eye_lash"
 * key; everything else is inherited unchanged.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class EyeLashStickerEditView extends BeautyStickerEditView {
    public EyeLashStickerEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("eye_lash");
    }
}
