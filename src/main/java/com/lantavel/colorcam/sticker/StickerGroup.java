/*
 * Holds one sticker pack's config flags and finds its unpacked images on disk. Remote icon and
 * preview URLs are built from the config's download base, the Stickers category and the name.
 * Local images come from the StickerFile folder for the name; getStickers scans it on first use
 * and caches the list until refreshStickers. A parcel carries the name, display name, count and
 * seven flags but not the cached list, so a group read from a parcel scans its folder on first
 * use.
 */
package com.lantavel.colorcam.sticker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.utils.ConfigValueUtils;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One downloadable sticker pack, named by its zip. Once downloaded it is unpacked into
 * &lt;filesDir&gt;/Stickers/&lt;name&gt;/ and its stickers are the images there. Groups are equal
 * when their names are.
 */
public class StickerGroup implements Parcelable {

    public static final String CATEGORY = "Stickers";

    /**
     * The group's identity for equals and hashCode, and the value used for the zip, the folder and
     * the URLs.
     */
    private final String name;
    private String showName;
    /**
     * The count announced by the config, used by getStickerCount until images are found on disk.
     */
    private int showCount;
    private boolean autoDownload;
    private boolean rateToUnlock;
    private boolean needDownloadApp;
    private boolean needNewVersionToUnlock;
    private boolean net;
    private boolean free;
    private boolean hot;
    /**
     * Null means the folder has not been scanned yet; an empty list means it was scanned and held
     * no images.
     */
    private List<String> stickers;

    public StickerGroup(String name) {
        this.name = name;
    }

    protected StickerGroup(Parcel in) {
        name = in.readString();
        showName = in.readString();
        showCount = in.readInt();
        // The indexes must match the array order in writeToParcel; a new flag needs both places
        // and the array size changed.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        autoDownload = flags[0];
        rateToUnlock = flags[1];
        needDownloadApp = flags[2];
        needNewVersionToUnlock = flags[3];
        net = flags[4];
        free = flags[5];
        hot = flags[6];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(showName);
        dest.writeInt(showCount);
        // Seven flags in the order the parcel constructor reads them back.
        dest.writeBooleanArray(new boolean[]{autoDownload, rateToUnlock, needDownloadApp, needNewVersionToUnlock, net, free, hot});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StickerGroup> CREATOR = new Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel in) {
            return new StickerGroup(in);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getZipName() {
        return name;
    }

    public String getShowName() {
        // A null or empty display name falls back to the name.
        return TextUtils.isEmpty(showName) ? name : showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public boolean shouldAutoDownload() {
        return autoDownload;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void setRateToUnlock(boolean rateToUnlock) {
        this.rateToUnlock = rateToUnlock;
    }

    public boolean isRateToUnlock() {
        return rateToUnlock;
    }

    public void setNeedDownloadApp(boolean needDownloadApp) {
        this.needDownloadApp = needDownloadApp;
    }

    public boolean isNeedDownloadApp() {
        return needDownloadApp;
    }

    public void setNeedNewVersionToUnlock(boolean needNewVersionToUnlock) {
        this.needNewVersionToUnlock = needNewVersionToUnlock;
    }

    public boolean isNeedNewVersionToUnlock() {
        return needNewVersionToUnlock;
    }

    public boolean isNet() {
        return net;
    }

    public void setNet(boolean net) {
        this.net = net;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    /** Unlocked by rating the app (the exit prompt). */
    public boolean isLockedByPrompt() {
        return rateToUnlock;
    }

    /** Unlocked by turning on the camera locker. */
    public boolean isLockedByCameraLocker() {
        return needDownloadApp;
    }

    /** Unlocked by the unlock feature (a newer version). */
    public boolean isLockedByUnlockFeature() {
        return needNewVersionToUnlock;
    }

    public boolean isLocked() {
        // Any one of the three flags is enough; for example, a group with only rateToUnlock set is
        // locked.
        return isLockedByPrompt() || isLockedByCameraLocker() || isLockedByUnlockFeature();
    }

    /** The downloadable zip of this group. */
    public StickerFile getStickerFile() {
        return FilterDownloadUtils.forSticker(name);
    }

    /** Folder the zip is unpacked into. */
    public File getFolder() {
        return new File(getStickerFile().getBaseFolder());
    }

    public String getIconUrl() {
        // For a group named cats, the path after the base is Stickers/cats/cats-icon.png;
        // getPreviewUrl ends in cats-preview.jpg instead.
        return getRemoteFolder() + name + "-icon.png";
    }

    public String getPreviewUrl() {
        return getRemoteFolder() + name + "-preview.jpg";
    }

    private String getRemoteFolder() {
        return ConfigValueUtils.getRemoteContentDownloadUrl() + CATEGORY + "/" + name + "/";
    }

    public boolean isDownloaded() {
        // Downloaded means at least one image was found, so a missing or empty folder counts as
        // not downloaded. The first call scans the folder.
        return !getStickers().isEmpty();
    }

    /** Paths of the sticker images, in name order. */
    public List<String> getStickers() {
        if (stickers == null) {
            refreshStickers();
        }
        return stickers;
    }

    /** Number of stickers: the unpacked ones, or the count the config announces. */
    public int getStickerCount() {
        int count = getStickers().size();
        // With no images on disk and a showCount of 12 this gives 12; with 8 images found it gives
        // 8.
        return count > 0 ? count : showCount;
    }

    /** Reads the unpacked folder again (after a download). */
    public void refreshStickers() {
        List<String> list = new ArrayList<>();
        // Depth 2 covers the folder itself and one level of sub-folders.
        collectImages(getFolder(), list, 2);
        stickers = list;
    }

    /** Images in folder and, depth levels down, its sub-folders; the pack's icon and preview are left out. */
    private static void collectImages(File folder, List<String> out, int depth) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which adds nothing.
        if (files == null) {
            return;
        }
        // Sorting by path keeps the order stable; a sub-folder's images come where that folder
        // sorts among its siblings.
        Arrays.sort(files);
        for (File file : files) {
            String lower = file.getName().toLowerCase();
            // At depth 1, directories are skipped.
            if (file.isDirectory() && depth > 1) {
                collectImages(file, out, depth - 1);
            } else if (file.isFile() && file.length() > 0 && !lower.contains("icon") && !lower.contains("preview")
                    && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".webp"))) {
                // Only non-empty png, jpg or webp files are kept, and a name containing icon or
                // preview in any case is left out.
                out.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the names are compared, so two groups with a null name are equal.
        return o instanceof StickerGroup && TextUtils.equals(((StickerGroup) o).name, name);
    }

    @Override
    public int hashCode() {
        // Hashes the same name that equals compares, keeping the two consistent.
        return name == null ? 0 : name.hashCode();
    }
}
