/*
 * Wraps one album grid entry, which is backed by media-store info, by a bare file path, or marks
 * an ad slot. Identity follows the same split: equals and hashCode treat all ads as one item, then
 * compare paths, then info ids. getId hands out synthetic ids for path and ad items.
 */
package com.lantavel.colorcam.album.model;

import android.text.TextUtils;

import com.lantavel.colorcam.album.media.MediaController;

import java.io.Serializable;

public final class MediaItem implements Serializable {
    /**
     * Synthetic ids start at 2^32 = 4294967296, above any int value. They cannot clash with info
     * ids, which hashCode returns as an int.
     */
    private static long nextId = 1L << 32;
    private MediaController.MediaItem info;
    private String path;
    private boolean ad = false;
    /**
     * Grid coordinates are set from outside; AlbumSpacingDecoration reads colIndex to pick
     * horizontal offsets.
     */
    public int rowIndex;
    public int colIndex;
    public boolean checked;
    private long id;

    public MediaItem(MediaController.MediaItem info) {
        this.info = info;
    }

    public MediaItem(String path) {
        this.path = path;
        id = nextId++;
    }

    /**
     * An item built with false gets no id and reports 0.
     */
    public MediaItem(boolean ad) {
        this.ad = ad;
        if(ad) {
            id = nextId++;
        }
    }

    public long getId() {
        if(hasInfo()) {
            return info.id;
        }

        return id;
    }

    @Override
    public String toString() {
        if(hasInfo()) {
            return info.displayName;
        }

        if(isAd()) {
            return "ad";
        }

        if(hasPath()) {
            return path;
        }

        return null;
    }

    public boolean hasPath() {
        return !TextUtils.isEmpty(path);
    }

    public boolean hasInfo() {
        return info != null;
    }

    public boolean isAd() {
        return ad;
    }

    public String getPath() {
        return path;
    }

    public MediaController.MediaItem getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if(o == this) {
            result = true;
        }

        else if(o instanceof MediaItem) {
            final MediaItem item = (MediaItem) o;
            // Any two ads compare equal, matching their shared hash code of 1.
            if(item.ad && ad) {
                result = true;
            }

            else if(item.path != null && item.path.equals(path)) {
                result = true;
            }

            else {
                MediaController.MediaItem otherInfo = item.getInfo();
                MediaController.MediaItem myInfo = getInfo();
                if(otherInfo != null && myInfo != null && otherInfo.id == getInfo().id) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        if(ad) {
            return 1;
        }

        if(path != null) {
            return path.hashCode();
        }

        if(info != null) {
            return info.id;
        }

        return 0;
    }
}
