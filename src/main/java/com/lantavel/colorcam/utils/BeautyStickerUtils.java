/*
 * Builds the sticker paths of one category, a fixed count, each named from the category and a
 * two-digit index.
 */
package com.lantavel.colorcam.utils;

import com.lantavel.colorcam.beautysticker.StickerPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the beauty stickers of one category: "&lt;category&gt;_00", "&lt;category&gt;_01", ...
 */
public class BeautyStickerUtils {

    /**
     * With 2, the category "lips" yields lips_00 and lips_01.
     */
    private static final int STICKERS_PER_CATEGORY = 2;

    public static List<StickerPath> getBeautyStickers(String category) {
        List<StickerPath> stickers = new ArrayList<>();
        for (int i = 0; i < STICKERS_PER_CATEGORY; i++) {
            // Locale.US keeps the digits in ASCII whatever the device's locale is.
            stickers.add(new StickerPath(category, String.format(java.util.Locale.US, "%s_%02d", category, i)));
        }
        return stickers;
    }
}
