/*
 * Describes one downloadable sticker file and derives all of its locations from a few fields. The
 * remote URL comes from the configured download base, storageDir and name, and local paths sit
 * under the app's files directory, grouped by category. The final and temp local paths both build
 * on getBaseFolder, and isDownloaded checks the final one. Two instances are equal when name and
 * category match; storageDir, extension, enabled and label take no part.
 */
package com.lantavel.colorcam.beautysticker;

import android.text.TextUtils;

import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.io.File;

public class StickerFile {
    private String name;
    private String category;
    private String storageDir;
    private String extension;
    private boolean enabled;
    private String label;

    /**
     * A downloadable file
     *
     * @param nm name without extension
     * @param cat category of the file
     * @param sDir remote storage directory
     * @param ext file extension
     *
     * */
    public StickerFile(String nm, String cat, String sDir, String ext, boolean enabled, String label) {
        name = nm;
        category = cat;
        storageDir = sDir;
        extension = ext;
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getStoragePath() {
        // With storageDir "packs", name "heart" and extension ".zip" this yields the download base
        // followed by "packs/heart/heart.zip"; the name appears both as a folder and as the file
        // stem.
        return ConfigValueUtils.getRemoteContentDownloadUrl() + storageDir + "/" + name + "/" + name + extension;
    }

    public String getFilePath() {
        return getBaseFolder() + extension;
    }

    public String getTempFilePath() {
        return getBaseFolder() + "_temp" + extension;
    }

    public String getBaseFolder() {
        return getFilesRoot() + category + File.separator + name;
    }

    public String getTempBaseFolder() {
        return getBaseFolder() + "_temp";
    }

    public boolean isDownloaded() {
        File f = new File(getFilePath());
        // A zero-length file counts as not downloaded, so an empty file at the path is treated the
        // same as a missing one.
        return f.exists() && f.length() > 0;
    }

    private String getFilesRoot() {
        return com.tormerio.app.framework.AppContext.getContext().getFilesDir() + File.separator;
    }

    @Override
    public int hashCode() {
        int hash;
        // Uses only the two fields equals compares; when either is null the fixed 17 still gives
        // equal instances equal hashes.
        if (name == null || category == null) {
            hash = 17;
        } else {
            hash = name.hashCode() * 31 + category.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal;
        if (obj == this) {
            equal = true;
        } else if (!(obj instanceof StickerFile)) {
            equal = false;
        } else {
            StickerFile sf = (StickerFile) obj;
            // TextUtils.equals treats two nulls as equal, so instances with null names compare
            // equal when their categories match.
            equal = TextUtils.equals(sf.getName(), this.name) && TextUtils.equals(sf.getCategory(), this.category);
        }
        return equal;
    }
}
