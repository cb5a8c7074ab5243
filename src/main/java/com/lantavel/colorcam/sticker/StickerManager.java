/*
 * Keeps two lists of sticker groups: the groups described by the remote "StickerList" config, and
 * a recent list read from the resource database, which is seeded from that config when the
 * database is empty. The lazily created singleton starts a background load of the recent list,
 * builds the config list, and listens for finished downloads. When a "Stickers" download succeeds,
 * the group of that name refreshes its stickers and moves to the front of the recent list if it is
 * unlocked. A "sticker_update_finish" notification then carries the group's name. Every write to
 * either list holds the instance lock.
 */
package com.lantavel.colorcam.sticker;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.lantavel.colorcam.album.database.ResourceDatabase;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.utils.ConfigValueUtils;
import com.lantavel.colorcam.utils.FilterDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StickerManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed manager.
     */
    private static volatile StickerManager instance;

    /**
     * Cleared and rebuilt on each loadConfigGroups call, and handed out read-only through
     * getConfigGroups.
     */
    private List<StickerGroup> configGroups;
    /**
     * Kept most recent first: addRecentGroup inserts at index 0, and the background load appends
     * database entries in the order they are read.
     */
    private List<StickerGroup> recentGroups;

    /**
     * Only onSucceeded acts; the other callbacks are empty.
     */
    private FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile file) {

        }

        @Override
        public void onProgress(StickerFile file, float progress) {

        }

        @Override
        public void onSizeReceived(StickerFile file, long size) {

        }

        @Override
        public void onCancelled(StickerFile file) {

        }

        @Override
        public void onSucceeded(StickerFile file) {
            // Downloads in any other category are ignored.
            if (TextUtils.equals(file.getCategory(), "Stickers")) {
                // findGroupByName falls back to a new group with this name when no config group
                // matches, so finishUpdate never gets null here.
                StickerGroup stickerGroup = StickerManager.getInstance().findGroupByName(file.getName());
                StickerManager.this.finishUpdate(stickerGroup);
            }
        }

        @Override
        public void onFailed(StickerFile file) {

        }

    };

    private StickerManager() {
        configGroups = new ArrayList<>();
        recentGroups = new ArrayList<>();
        // Started before the config list is built. The task's merge and loadConfigGroups both take
        // the instance lock, so their bodies never interleave.
        new StickerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadConfigGroups();
        // Registered once the config list exists, so a download that succeeds afterwards can be
        // matched to its config group.
        FilterDownloadManager.getInstance().addListener(downloadListener);
    }

    private class StickerLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // An empty result means nothing has been stored yet, and that triggers seeding from
            // config.
            List<StickerGroup> loaded = ResourceDatabase.getInstance().getStickerGroups();
            if (loaded.size() == 0) {
                // Seed the recent list with up to the last 8 configured groups, newest first.
                List<Map<String, Object>> groupsConfigList = HSConfig.getList("Application", "StickerList");
                // Walks from the end of the config list, taking at most 8 entries. With 10
                // entries, i runs from 9 down to 2, so the loaded list holds entries 9..2, newest
                // first.
                for (int i = groupsConfigList.size() - 1; i >= 0 && groupsConfigList.size() - i <= 8; i--) {
                    Map<String, Object> stickerConfig = groupsConfigList.get(i);
                    String zipName = (String) stickerConfig.get("zipName");
                    String showName = (String) stickerConfig.get("showName");
                    int showCount = ConfigValueUtils.toInt(stickerConfig.get("showCount"), 0);
                    boolean autoDownload = ConfigValueUtils.toBoolean(stickerConfig.get("autoDownload"), false);
                    boolean rateToUnlock = ConfigValueUtils.toBoolean(stickerConfig.get("rateToUnlock"), false);
                    boolean needDownloadApp = ConfigValueUtils.toBoolean(stickerConfig.get("needDownloadApp"), false);

                    StickerGroup group = new StickerGroup(zipName);
                    group.setShowName(showName);
                    group.setAutoDownload(autoDownload);
                    group.setShowCount(showCount);
                    group.setRateToUnlock(rateToUnlock);
                    group.setNeedDownloadApp(needDownloadApp);

                    loaded.add(group);

                }
                // The database gets a reversed copy (oldest first). The loaded list itself stays
                // newest first.
                List<StickerGroup> groups = new ArrayList<>();
                groups.addAll(loaded);
                Collections.reverse(groups);
                ResourceDatabase.getInstance().insertStickerGroups(groups);
            }
            // Merges under the instance lock and skips groups already present, so a group added
            // through addRecentGroup during the load is not listed twice.
            synchronized (StickerManager.this) {
                for (StickerGroup group : loaded) {
                    if (!recentGroups.contains(group)) {
                        recentGroups.add(group);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Unlocked fast path first; the second null check inside the class lock makes sure only one
     * thread constructs the manager.
     */
    public static StickerManager getInstance() {
        if (instance == null) {
            synchronized (StickerManager.class) {
                if (instance == null) {
                    instance = new StickerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Moves the group to the front: an existing entry is removed from both the list and the
     * database, then the group is inserted at index 0 and stored again. For example, recent [A, B,
     * C] plus C gives [C, A, B].
     */
    public synchronized void addRecentGroup(final StickerGroup groupName) {
        if (recentGroups.contains(groupName)) {
            recentGroups.remove(groupName);
            ResourceDatabase.getInstance().deleteStickerGroup(groupName);
        }
        recentGroups.add(0, groupName);
        ResourceDatabase.getInstance().insertStickerGroup(groupName);
    }

    public void refresh() {
        loadConfigGroups();
    }

    /**
     * Rebuilds the list in config order, passing 0 for a missing showCount and false for any
     * missing flag as the fallbacks. Unlike the seeding loop, it also reads
     * needNewVersionToUnlock.
     */
    @SuppressWarnings("unchecked")
    private synchronized void loadConfigGroups() {

        List<Map<String, Object>> configList = HSConfig.getList("Application", "StickerList");
        configGroups.clear();

        for (Map<String, Object> stickerConfig : configList) {
            String zipName = (String) stickerConfig.get("zipName");
            String showName = (String) stickerConfig.get("showName");
            int showCount = ConfigValueUtils.toInt(stickerConfig.get("showCount"), 0);
            boolean autoDownload = ConfigValueUtils.toBoolean(stickerConfig.get("autoDownload"), false);
            boolean newVersion = ConfigValueUtils.toBoolean(stickerConfig.get("needNewVersionToUnlock"), false);
            boolean rateToUnlock = ConfigValueUtils.toBoolean(stickerConfig.get("rateToUnlock"), false);
            boolean needDownloadApp = ConfigValueUtils.toBoolean(stickerConfig.get("needDownloadApp"), false);

            StickerGroup group = new StickerGroup(zipName);
            group.setShowName(showName);
            group.setAutoDownload(autoDownload);
            group.setShowCount(showCount);
            group.setNeedNewVersionToUnlock(newVersion);
            group.setRateToUnlock(rateToUnlock);
            group.setNeedDownloadApp(needDownloadApp);

            configGroups.add(group);
        }
    }

    /**
     * Runs after a sticker download succeeds. A locked group is still refreshed and announced but
     * is not added to the recent list.
     */
    public void finishUpdate(StickerGroup group) {
        group.refreshStickers();
        if (!group.isLocked()) {
            addRecentGroup(group);
        }
        DataBundle arg = new DataBundle();
        arg.putString("key_sticker_name", group.getName());
        NotificationCenter.sendNotification("sticker_update_finish", arg);
    }

    /**
     * A read-only view over the live list, so after refresh callers see the rebuilt contents.
     */
    public List<StickerGroup> getConfigGroups() {
        return Collections.unmodifiableList(configGroups);
    }

    /**
     * Linear search by name. The fallback group is not added to configGroups, so each miss returns
     * a fresh object.
     */
    public StickerGroup findGroupByName(String groupName) {
        for (StickerGroup configGroup : configGroups) {
            if (TextUtils.equals(configGroup.getName(), groupName)) {
                return configGroup;
            }
        }

        StickerGroup group = new StickerGroup(groupName);
        return group;
    }

    /**
     * A copy made under the lock, so callers can iterate it while the background load or
     * addRecentGroup changes the list.
     */
    public synchronized List<StickerGroup> getRecentGroups() {
        return new ArrayList<>(recentGroups);
    }
}
