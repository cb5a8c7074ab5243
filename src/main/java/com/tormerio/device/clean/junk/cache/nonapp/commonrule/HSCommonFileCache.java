package com.tormerio.device.clean.junk.cache.nonapp.commonrule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file cache found by a common rule: the file's path, the rule group it belongs to and its size
 * in bytes (for a folder, the size of all files in it).
 */
public class HSCommonFileCache implements Parcelable {

    private final String path;
    private final String group;
    private final long size;

    public HSCommonFileCache(String path, String group, long size) {
        this.path = path;
        this.group = group;
        this.size = size;
    }

    private HSCommonFileCache(Parcel in) {
        path = in.readString();
        group = in.readString();
        size = in.readLong();
    }

    public String getPath() {
        return path;
    }

    public String getGroup() {
        return group;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(group);
        dest.writeLong(size);
    }

    public static final Creator<HSCommonFileCache> CREATOR = new Creator<HSCommonFileCache>() {
        @Override
        public HSCommonFileCache createFromParcel(Parcel source) {
            return new HSCommonFileCache(source);
        }

        @Override
        public HSCommonFileCache[] newArray(int size) {
            return new HSCommonFileCache[size];
        }
    };

    @Override
    public String toString() {
        return group + ":" + path + " (" + size + ")";
    }
}
