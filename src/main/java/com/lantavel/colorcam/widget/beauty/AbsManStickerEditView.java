/*
 * A sticker editing view that gets its sticker list from BeautyStickerUtils under the "abs_man"
 * key and inherits all editing behaviour from BeautyStickerEditView.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.utils.BeautyStickerUtils;

import java.util.List;

public class AbsManStickerEditView extends BeautyStickerEditView {

    public AbsManStickerEditView(Context context) {
        super(context);
    }

    @Override
    protected List<StickerPath> getBeautyStickers() {
        return BeautyStickerUtils.getBeautyStickers("abs_man");
    }
}
