/*
 * Loads live sticker groups from the remote config and keeps them, rebuilding everything when the
 * config changes. A lazily created singleton parses the group list into LiveSticker and
 * LiveStickerGroup objects, then builds a "hot" and a "new" group from name lists and puts them
 * first. Callers get copies of the lists, but the sticker objects inside are shared. A reload
 * creates new instances, so references taken earlier are no longer the ones findSticker returns.
 */
package com.lantavel.colorcam.livesticker;

import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.utils.ConfigValueUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveStickerManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile LiveStickerManager instance = null;
    private List<LiveSticker> stickers = new ArrayList<>();
    private List<LiveStickerGroup> groups = new ArrayList<>();

    private LiveStickerManager() {
        loadGroups();
        // The observer reloads on each config change notification; the key check filters out any
        // other key delivered to the callback.
        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", (key, value) -> {
            if ("hs.commons.config.CONFIG_CHANGED".equals(key)) {
                onConfigChanged();
            }
        });
    }

    public static LiveStickerManager getInstance() {
        if (instance == null) {
            synchronized (LiveStickerManager.class) {
                if (instance == null) {
                    instance = new LiveStickerManager();
                }
            }
        }
        return instance;
    }

    private void loadGroups() {
        List configGroupList = HSConfig
                .getList("Application", "LiveStickerGroupConfig", "LiveStickerGroupList");
        List newList = new ArrayList<>();
        newList.addAll(HSConfig.getList("Application", "LiveStickerGroupConfig", "NewList"));
        List hotList = new ArrayList<>();
        hotList.addAll(HSConfig.getList("Application", "LiveStickerGroupConfig", "HotList"));
        // Both lists are cleared and refilled in place, so a reload replaces every group and
        // sticker.
        groups.clear();
        stickers.clear();
        String language = Locale.getDefault().getLanguage();
        Iterator groupIterator = configGroupList.iterator();
        while (true) {
            if (!groupIterator.hasNext()) break;
            Map groupMap = (Map) groupIterator.next();
            String name = (String) groupMap.get("groupName");
            // groupShowName maps language codes to names. With no entry for the current language,
            // the show name is null and LiveStickerGroup shows the group name instead.
            String showName = (String) ((Map) groupMap.get("groupShowName")).get(language);
            LiveStickerGroup group = new LiveStickerGroup(name);
            group.setShowName(showName);
            for (Object stickerMapObj : (List) groupMap.get("LiveStickers")) {
                Map stickerMap = (Map) stickerMapObj;
                String stickerName = (String) stickerMap.get("name");
                String stickerShowName = (String) stickerMap.get("showName");
                LiveSticker sticker = new LiveSticker(stickerName);
                sticker.setGroupName(name);
                sticker.setShowName(stickerShowName);
                // Each flag goes through ConfigValueUtils.toBoolean with false as the default.
                boolean autoDl = ConfigValueUtils.toBoolean(stickerMap.get("autoDownload"), false);
                sticker.setAutoDownload(autoDl);
                boolean versionLock = ConfigValueUtils
                        .toBoolean(stickerMap.get("needNewVersionToUnlock"), false);
                sticker.setNeedNewVersionToUnlock(versionLock);
                boolean rateLock = ConfigValueUtils.toBoolean(stickerMap.get("rateToUnlock"), false);
                sticker.setRateToUnlock(rateLock);
                boolean appLock = ConfigValueUtils
                        .toBoolean(stickerMap.get("needDownloadApp"), false);
                sticker.setNeedDownloadApp(appLock);
                group.addSticker(sticker);
                // The same sticker object goes into its group, into the flat list and possibly
                // into hot or new, so a flag changed on one is seen in all of them.
                stickers.add(sticker);
            }
            groups.add(group);
        }
        LiveStickerGroup hotGroup = new LiveStickerGroup("hot");
        hotGroup.setShowName(
                AppContext.getContext().getString(R.string.live_sticker_group_hot_name));
        // Each name is matched against the flat list and only the first match is added. Names with
        // no sticker are skipped, list order sets the group's order, and a name repeated in the
        // list adds the sticker twice.
        for (String hotName : (List<String>) hotList) {
            for (LiveSticker sticker : stickers) {
                if (TextUtils.equals(hotName, sticker.getName())) {
                    hotGroup.addSticker(sticker);
                    break;
                }
            }
        }
        LiveStickerGroup newGroup = new LiveStickerGroup("new");
        newGroup.setShowName(
                AppContext.getContext().getString(R.string.live_sticker_group_new_name));
        for (String newName : (List<String>) newList) {
            for (LiveSticker sticker : stickers) {
                if (TextUtils.equals(newName, sticker.getName())) {
                    newGroup.addSticker(sticker);
                    break;
                }
            }
        }
        // Inserting new and then hot at index 0 leaves the order hot, new, then the configured
        // groups.
        groups.add(0, newGroup);
        groups.add(0, hotGroup);
        Logger.log(
                "loadLiveStickerGroups liveStickerGroups size= " + groups.size() + " liveStickerList size= " + stickers
                        .size());
    }

    public List<LiveSticker> getStickers() {
        // Shallow copy: callers can reorder or trim their list without touching the manager's, but
        // they share the sticker objects.
        return new ArrayList<>(stickers);
    }

    public List<LiveStickerGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /**
     * Returns the first sticker with that name, or null. A null name matches only a sticker whose
     * name is null.
     */
    public LiveSticker findSticker(String stickerName) {
        for (LiveSticker sticker : stickers) {
            if (TextUtils.equals(sticker.getName(), stickerName)) {
                return sticker;
            }
        }
        return null;
    }

    private void onConfigChanged() {
        loadGroups();
    }
}
