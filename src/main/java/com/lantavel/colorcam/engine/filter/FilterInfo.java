/*
 * Describes a single colour filter: its config fields, its unlock rules, and where its preview,
 * store and lookup images come from. The type decides behaviour: 0 is a lookup-image filter, 1
 * depends on a stored download flag, and 100 is the "original" pass-through, which is always
 * available. Built-in status is checked by probing the assets folder through FilterManager, and a
 * built-in filter takes its images from assets instead of the remote server or local files.
 * Identity is the name alone, which keeps equals and hashCode consistent across parcelled copies.
 */
package com.lantavel.colorcam.engine.filter;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.io.File;

public class FilterInfo implements Parcelable {
    private String name;
    private String groupName;
    private String className;
    private String displayName;
    private String description;
    private String color;
    private int type;
    private boolean needNewVersionToUnlock = false;
    private boolean rateToUnlock = false;
    private boolean needDownloadApp = false;

    /**
     * Computed once when the class loads, so the app context must already be set by then;
     * downloaded lookup PNGs are expected here.
     */
    private static final String lookupDir = com.tormerio.app.framework.AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "lookupFilter";

    public FilterInfo(int type) {
        this.type = type;
    }

    /**
     * Field order must mirror writeToParcel; the three booleans travel as single bytes, with any
     * non-zero byte read as true.
     */
    protected FilterInfo(Parcel in) {
        name = in.readString();
        groupName = in.readString();
        className = in.readString();
        displayName = in.readString();
        description = in.readString();
        color = in.readString();
        type = in.readInt();
        needNewVersionToUnlock = in.readByte() != 0;
        rateToUnlock = in.readByte() != 0;
        needDownloadApp = in.readByte() != 0;
    }

    public FilterInfo(String name, String displayName, String className, int type, String desc) {
        this.name = name;
        this.displayName = displayName;
        this.className = className;
        this.description = desc;
        this.type = type;
    }

    public FilterInfo(String name) {
        // Builds a bare entry from a name alone: the display name is the same as the name, and the
        // type is 100 for "original" and 0 otherwise.
        this(name, name, "", TextUtils.equals(name, "original") ? 100 : 0, "");
    }

    public boolean isUnlockByRate() {
        // Rate-to-unlock applies only when neither a new version nor an app download is required,
        // so those two conditions take priority.
        return !needNewVersionToUnlock && !needDownloadApp && rateToUnlock;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRateToUnlock(boolean bRate) {
        rateToUnlock = bRate;
    }

    public boolean isDownloadableApp() {
        // A new-version requirement overrides the download-app flag.
        return !needNewVersionToUnlock && needDownloadApp;
    }

    public void setNeedDownloadApp(boolean need) {
        needDownloadApp = need;
    }

    public boolean isNeedNewVersionToUnlock() {
        return needNewVersionToUnlock;
    }

    public void setNeedNewVersionToUnlock(boolean bNeed) {
        needNewVersionToUnlock = bNeed;
    }

    private String getGroupDirectory() {
        // For a filter named "x" this gives the remote content URL followed by "FilterGroup/x/".
        return ConfigValueUtils.getRemoteContentDownloadUrl() + "FilterGroup/" + name + "/";
    }

    public String getPreviewPath() {
        // Types 1 and 100 and built-in filters use a bundled asset; any other filter gets, for a
        // name "x", the remote ".../FilterGroup/x/x-preview.jpg".
        if (type == 1 || type == 100 || isBuiltIn()) {
            return com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.ASSETS.wrap("filters/filterPreview/" + name + ".jpg");
        } else {
            return getGroupDirectory() + name + "-preview.jpg";
        }
    }

    public String getStorePath() {
        if (type == 1 || type == 100 || isBuiltIn()) {
            return com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.ASSETS.wrap("filters/filterStore/" + name + ".jpg");
        } else {
            return getGroupDirectory() + name + "-store.jpg";
        }
    }

    public String getOriginalPath() {
        // Keyed by group name, which is set only through setGroupName, as
        // FilterManager.loadFilters does.
        return FilterManager.getRemoteFilterBaseUrl() + "FilterOriginal/" + groupName + "-original.jpg";
    }

    /**
     * Each call opens and closes an asset stream, so it is not free.
     */
    private boolean isBuiltIn() {
        return FilterManager.isBuiltInFilter(name);
    }

    public String getName() {
        return name;
    }

    public String getLookupFilePath() {
        return lookupDir + File.separator + getName() + ".png";
    }

    public String getLookupImageUri() {
        // Built-in filters resolve to an assets URI under "lookupFilter/"; any other resolves to a
        // file URI in lookupDir, both named "<name>.png".
        return isBuiltIn() ? com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.ASSETS.wrap(getLookupAssetPath(getName())) : com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(getLookupFilePath());
    }

    public static String getLookupAssetPath(String filterName) {
        return "lookupFilter/" + filterName + ".png";
    }

    /**
     * Type 1 follows the stored download flag, type 0 is available when built in or when its
     * lookup PNG exists and is non-empty, type 100 is always available, and any other type, such
     * as 101, is not.
     */
    public boolean isAvailable() {
        boolean ret = false;
        switch (type) {
            case 1:
                ret = isDownloaded();
                break;
            case 0:
                if (isBuiltIn()) {
                    ret = true;
                } else {
                    File filterPic = new File(getLookupFilePath());
                    ret = filterPic.exists() && filterPic.length() > 0;
                }
                break;
            case 100:
                ret = true;
                break;
        }
        return ret;
    }

    public int getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public boolean isDownloaded() {
        // The flag key is the filter name followed by "FilterHasDownload" in the default shared
        // preferences, and it defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(com.tormerio.app.framework.AppContext.getContext()).getBoolean(name + "FilterHasDownload", false);
    }

    @Override
    public int hashCode() {
        // Hashes the name to match equals; an entry with no name falls back to identity hashing.
        return name != null ? name.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (obj == this) {
            ret = true;
        } else if (!(obj instanceof FilterInfo)) {
            ret = false;
        } else {
            FilterInfo AnotherEffectFilterInfo = (FilterInfo) obj;
            // Equal only when the other entry's name is non-null and matches this one's name; all
            // other fields are ignored.
            if (AnotherEffectFilterInfo.name == null || !AnotherEffectFilterInfo.name.equals(this.name)) {
                ret = false;
            }
        }
        return ret;
    }

    public static final Creator<FilterInfo> CREATOR = new Creator<FilterInfo>() {
        @Override
        public FilterInfo createFromParcel(Parcel in) {
            return new FilterInfo(in);
        }

        @Override
        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(groupName);
        dest.writeString(className);
        dest.writeString(displayName);
        dest.writeString(description);
        dest.writeString(color);
        dest.writeInt(type);
        dest.writeByte((byte) (needNewVersionToUnlock ? 1 : 0));
        dest.writeByte((byte) (rateToUnlock ? 1 : 0));
        dest.writeByte((byte) (needDownloadApp ? 1 : 0));
    }
}
