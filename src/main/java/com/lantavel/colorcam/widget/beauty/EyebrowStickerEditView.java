/*
 * Supplies BeautyStickerEditView with the stickers BeautyStickerUtils returns for the "eyebrow"
 * key; everything else is inherited unchanged.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class EyebrowStickerEditView extends BeautyStickerEditView {
    public EyebrowStickerEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("eyebrow");
    }
}
