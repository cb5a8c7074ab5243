/*
 * Holds one home material entry: display name, name and type read from a config map at
 * construction. It also carries state the code sets later: a linked sticker group or live sticker,
 * a local path and the checked, new and hidden flags. isEnabled defers to the sticker group when
 * one is attached.
 */
package com.lantavel.colorcam.home;

import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.sticker.StickerGroup;

import java.util.Map;

/**
 *
 * Material info read from a config map:
 * 1. displayName
 * 2. name
 * 3. materialType
 */
public class MaterialInfo {
    private String displayName;
    private String name;
    private String materialType;

    /**
     * Starts as an empty string rather than null, so callers get a string before setLocalPath
     * runs.
     */
    private String localPath = "";
    /**
     * False until setEnabledByDefault is called, and read only when no sticker group is set.
     */
    private boolean enabledByDefault;

    // Properties set by code, not read from the config map.
    private StickerGroup stickerGroup = null;
    private LiveSticker liveSticker = null;
    /**
     * Dynamic data for Display
     */
    private boolean checked = false;
    private boolean isNew = false;
    private boolean hidden = false;

    public MaterialInfo(Map<String, Object> map) {
        displayName = readString(map, "DisplayName");
        name = readString(map, "Name");
        materialType = readString(map, "MaterialType");
    }

    public StickerGroup getStickerGroup() {
        return stickerGroup;
    }

    public void setStickerGroup(StickerGroup stickerGroup) {
        this.stickerGroup = stickerGroup;
    }

    public LiveSticker getLiveSticker() {
        return liveSticker;
    }

    public void setLiveSticker(LiveSticker liveSticker) {
        this.liveSticker = liveSticker;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    private String readString(Map<String, Object> map, String fieldName) {
        // A value that is not a String makes the cast throw, which is caught and leaves the ""
        // default. A missing key makes map.get return null, so the result is null rather than "".
        // A null map also throws and gives "".
        String result = "";
        try {
            result = (String) map.get(fieldName);
        } catch (Exception e) {
            Logger.error(fieldName + " config reading error giving default value ==> empty string");
        }
        return result;
    }

    /**
     * When a sticker group is set, its isDownloaded() decides. enabledByDefault is used only when there is no
     * group.
     */
    public boolean isEnabled() {
        return stickerGroup != null ? stickerGroup.isDownloaded() : enabledByDefault;
    }

    public void setEnabledByDefault(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMaterialType() {
        return materialType;
    }
}
