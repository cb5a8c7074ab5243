/*
 * A BitmapDrawable for sticker images that only passes its resources and bitmap to the parent
 * class.
 */
package com.lantavel.colorcam.sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class StickerDrawable extends BitmapDrawable {
    public StickerDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
