/*
 * A sticker editing view that gets its sticker list from BeautyStickerUtils under the "abs_woman"
 * key and inherits all editing behaviour from BeautyStickerEditView.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class AbsWomanStickerEditView extends BeautyStickerEditView {

    public AbsWomanStickerEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("abs_woman");
    }
}
