/*
 * Resolves where a sticker image is read from. Names in the bundled list map to an assets URI
 * under BeautyStickers/<category>/<name>.png; all other names map to <category>/<name>.png under
 * the "edit" folder of the configured remote download base. getPath picks between the two, while
 * getLocalPath always gives the remote form.
 */
package com.lantavel.colorcam.beautysticker;

import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StickerPath {

    // Stickers bundled in the app's assets
    private static final List<String> ASSET_NAMES = Arrays.asList(
        "abs_man_00", "abs_man_01", "abs_woman_00", "abs_woman_01",
        "chests_00", "chests_01",
        "iris_00", "iris_01",
        "eye_lash_00", "eye_lash_01",
        "eye_shadow_00", "eye_shadow_01"
    );

    private String category;
    private String name;

    public StickerPath(String category, String name) {
        this.category = category;
        this.name = name;
    }

    private String getEditDirectory() {
        return ConfigValueUtils.getRemoteContentDownloadUrl() + "edit" + File.separator;
    }

    public String getPath() {
        if (isAsset()) {
            return getAssetPath();
        } else {
            return getLocalPath();
        }
    }
    private boolean isAsset() {
        // Matching uses the name alone, so category plays no part in choosing asset versus remote.
        return ASSET_NAMES.contains(name);
    }

    private String getAssetPath() {
        return com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.ASSETS.wrap(getAssetRelativePath());
    }
    private String getAssetRelativePath() {
        return "BeautyStickers" + File.separator + category + File.separator + name + ".png";
    }

    public String getLocalPath() {
        return getEditDirectory() + category + File.separator + name + ".png";
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
