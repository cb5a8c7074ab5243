/*
 * A sticker editing view for pupils that loads stickers under the "iris" key and overrides the
 * default sticker alpha.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class BeautyPupilEditView extends BeautyStickerEditView {

    public BeautyPupilEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("iris");
    }

    @Override
    protected int getDefaultAlpha() {
        // A fixed default alpha of 102 replaces the value inherited from BeautyStickerEditView.
        return 102;
    }
}
