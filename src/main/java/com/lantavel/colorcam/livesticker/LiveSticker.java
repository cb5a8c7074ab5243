/*
 * Describes one live sticker: its name, its group, config flags that decide whether it downloads
 * automatically or is locked, and where its files are. The local path is fixed at construction
 * under the app's files directory, and isDownloaded checks that file. Preview images are remote
 * URLs built from the configured content root. Identity is the name alone, and the class is
 * Parcelable so instances can be passed in a Parcel.
 */
package com.lantavel.colorcam.livesticker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.io.File;

public class LiveSticker implements Parcelable {
    public static final Creator<LiveSticker> CREATOR = new Creator<LiveSticker>() {
        @Override
        public LiveSticker createFromParcel(Parcel in) {
            return new LiveSticker(in);
        }

        @Override
        public LiveSticker[] newArray(int size) {
            return new LiveSticker[size];
        }
    };
    private String name = null;
    private String showName = null;
    private String groupName = null;
    private String localPath = null;
    private boolean needNewVersionToUnlock = false;
    private boolean rateToUnlock = false;
    private boolean autoDownload = false;
    private boolean needDownloadApp;

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected LiveSticker(Parcel in) {
        name = in.readString();
        showName = in.readString();
        groupName = in.readString();
        localPath = in.readString();
        needNewVersionToUnlock = in.readByte() != 0;
        rateToUnlock = in.readByte() != 0;
        autoDownload = in.readByte() != 0;
        needDownloadApp = in.readByte() != 0;
    }

    public LiveSticker(String name) {
        this.name = name;
        // E.g. the name "cat" gives <filesDir>/liveStickers/cat.
        this.localPath = buildLocalPath(name);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    /**
     * The lock checks follow a precedence. autoDownload overrides every lock, then comes the
     * version lock, then the app lock, and the rate lock is reported only when none of the others
     * applies. So at most one of isLockedByVersion, isLockedByApp and isRateLocked returns true.
     */
    public boolean isRateLocked() {
        return !autoDownload && !needNewVersionToUnlock && !needDownloadApp ? rateToUnlock : false;
    }

    public void setRateToUnlock(boolean rateToUnlock) {
        this.rateToUnlock = rateToUnlock;
    }

    public boolean isLockedByVersion() {
        return !autoDownload && needNewVersionToUnlock;
    }

    public void setNeedNewVersionToUnlock(boolean need) {
        needNewVersionToUnlock = need;
    }

    public boolean isLockedByApp() {
        return !autoDownload && !needNewVersionToUnlock ? needDownloadApp : false;
    }

    public void setNeedDownloadApp(boolean need) {
        this.needDownloadApp = need;
    }

    public String getPreviewPath() {
        return buildAssetPath("_preview.png");
    }

    public String getStorePreviewPath() {
        return buildAssetPath("_store_preview.jpg");
    }

    public String getName() {
        return name;
    }

    /**
     * A zero-length file counts as not downloaded.
     */
    public boolean isDownloaded() {
        return fileExists(localPath);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    private String buildLocalPath(String name) {
        return getStickersDir() + File.separator + name;
    }

    private String getStickersDir() {
        return AppContext.getContext().getFilesDir() + File.separator + "liveStickers";
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() && file.length() > 0L;
    }

    /**
     * For the name "cat" and suffix "_preview.png", this is the content root followed by
     * "livesticker/cat/cat_preview.png".
     */
    private String buildAssetPath(String surfix) {
        return getRootDir() + name + "/" + name + surfix;
    }

    private String getRootDir() {
        return ConfigValueUtils.getRemoteContentDownloadUrl() + "livesticker/";
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the name; a null name falls back to the identity hash.
        return name != null ? name.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ? true : (obj instanceof LiveSticker) ? TextUtils
                .equals(((LiveSticker) obj).name, name) : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.showName);
        dest.writeString(this.groupName);
        dest.writeString(this.localPath);
        // Each boolean is written as one byte, 1 for true, and the parcel constructor reads any
        // nonzero byte back as true.
        dest.writeByte(this.needNewVersionToUnlock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rateToUnlock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoDownload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needDownloadApp ? (byte) 1 : (byte) 0);
    }
}
