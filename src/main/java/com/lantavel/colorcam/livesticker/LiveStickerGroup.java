/*
 * Named collection of live stickers with a display name and a tab image URL. The manager fills it
 * through addSticker. getStickers returns the backing list itself, so changes made through it
 * affect the group. Equality and hash use the name. Parceling writes the stickers as a typed list
 * that the parcel constructor rebuilds with LiveSticker.CREATOR, which gives new sticker instances
 * that are equal by name.
 */
package com.lantavel.colorcam.livesticker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveStickerGroup implements Parcelable {
    public static final Creator<LiveStickerGroup> CREATOR = new Creator<LiveStickerGroup>() {
        @Override
        public LiveStickerGroup createFromParcel(Parcel in) {
            return new LiveStickerGroup(in);
        }

        @Override
        public LiveStickerGroup[] newArray(int size) {
            return new LiveStickerGroup[size];
        }
    };
    private String name = null;
    private String showName = null;
    private List<LiveSticker> stickers = null;

    public LiveStickerGroup(String name) {
        this.name = name;
        stickers = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        // Falls back to the name when the show name is null or empty, as when the config has no
        // translation for the current language.
        return TextUtils.isEmpty(showName) ? name : showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getTabImagePath() {
        // For the name "hot" this is the content root followed by
        // "livesticker/tabImage/hot-tab.png".
        return getTabImageDir() + name + "-tab.png";
    }

    public List<LiveSticker> getStickers() {
        return stickers;
    }

    public void addSticker(LiveSticker sticker) {
        stickers.add(sticker);
    }

    private String getTabImageDir() {
        return ConfigValueUtils.getRemoteContentDownloadUrl() + "livesticker/tabImage/";
    }

    @Override
    public int hashCode() {
        // An empty or null name falls back to the identity hash, while equals can still match two
        // such groups by name.
        return !TextUtils.isEmpty(name) ? name.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj == this ? true :
                obj instanceof LiveStickerGroup && TextUtils
                        .equals(((LiveStickerGroup) obj).getName(), name));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.showName);
        // The parcel constructor reads name, show name and sticker list back in this same order.
        dest.writeTypedList(this.stickers);
    }

    protected LiveStickerGroup(Parcel in) {
        this.name = in.readString();
        this.showName = in.readString();
        this.stickers = in.createTypedArrayList(LiveSticker.CREATOR);
    }
}
