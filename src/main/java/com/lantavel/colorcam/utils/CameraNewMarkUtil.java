/*
 * Tracks "new" badges for items in three feature groups: live stickers, stickers and filters. For
 * a tag, the candidates are the names in that group's remote config list, minus the names stored
 * as visited in a per-tag string set in the default SharedPreferences. markVisited adds a name to
 * that set, and from then on the name drops out of the results. The tab-level flag lives in a
 * separate boolean key whose default is the computed state.
 */
package com.lantavel.colorcam.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerGroup;

import java.util.HashSet;
import java.util.Set;

public class CameraNewMarkUtil {

    public static boolean hasNewMark(String featureTag) {
        return hasNeedShowElements(featureTag);
    }

    /**
     * Until setTabNewMarkShown writes this tag's key, the result is whether any unvisited
     * candidates exist; after that the stored value is returned.
     */
    public static boolean isTabNewMarkShown(String featureTag) {
        return Preferences.getDefault().getBoolean("sp_key_store_tab_new_mark_" + featureTag, hasNeedShowElements(featureTag));
    }

    public static void setTabNewMarkShown(String featureTag, boolean hasShown) {
        Preferences.getDefault().putBoolean("sp_key_store_tab_new_mark_" + featureTag, hasShown);
    }

    public static boolean hasNewMarkElements(String featureTag) {
        return hasNeedShowElements(featureTag);
    }

    private static boolean hasNeedShowElements(String featureTag) {
        return !getNeedShowNewMarkElements(featureTag).isEmpty();
    }

    public static boolean isNew(String featureTag, String name) {
        return getNeedShowNewMarkElements(featureTag).contains(name);
    }

    /**
     * Always checks against the "live_sticker" list; returns true at the first sticker whose name
     * is listed and not yet visited.
     */
    public static boolean hasNewLiveSticker(LiveStickerGroup group) {
        Set<String> newSet = getNeedShowNewMarkElements("live_sticker");
        for (LiveSticker liveSticker : group.getStickers()) {
            if (newSet.contains(liveSticker.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void markVisited(String featureTag, String name) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The set is copied before it is changed, because Android does not allow changes to a set
        // returned by getStringSet.
        Set<String> set = new HashSet<>(sharedPreferences.getStringSet("sp_key_visited_set_" + featureTag, new HashSet<>()));
        set.add(name);
        editor.putStringSet("sp_key_visited_set_" + featureTag, set);
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // read here already sees the new name.
        editor.apply();
    }

    private static Set<String> getNeedShowNewMarkElements(String featureTag) {
        Logger.debug("CameraNewMarkUtil", "getNeedShowNewMarkElementSet featureTag: " + featureTag);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        Set<String> visitedSet = new HashSet<>(sharedPreferences.getStringSet("sp_key_visited_set_" + featureTag, new HashSet<>()));
        Set<String> needShowSet = new HashSet<>();

        // An unknown tag leaves the candidate set empty, so hasNewMark and isNew return false for
        // it.
        if (TextUtils.equals(featureTag, "live_sticker")) {
            needShowSet.addAll(HSConfig.getStringList("Application", "FeatureShowNewMarkConfig", "LiveStickerShowNewMarkList"));
        } else if (TextUtils.equals(featureTag, "sticker")) {
            needShowSet.addAll(HSConfig.getStringList("Application", "FeatureShowNewMarkConfig", "StickerShowNewMarkList"));
        } else if (TextUtils.equals(featureTag, "filter")) {
            needShowSet.addAll(HSConfig.getStringList("Application",  "FeatureShowNewMarkConfig", "FilterShowNewMarkList"));
        } else {
            Logger.warn("CameraNewMarkUtil", "wrong featureTag.");
        }
        // Example: config lists [a, b, c], visited holds [b], so [a, c] is returned.
        needShowSet.removeAll(visitedSet);

        Logger.debug("CameraNewMarkUtil", "needShowNewMarkElementSet = " + needShowSet.toString());
        return needShowSet;
    }

}
