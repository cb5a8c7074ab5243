/*
 * Keeps the app's filter catalogue in static lists built from the "Application/FilterGroup"
 * config, and serves copies of those lists to callers. Filters load lazily on the first
 * getFilterInfos call, and loadFilters can rebuild the catalogue at any time. The singleton
 * instance exists so that a download listener can be registered once; that listener posts a
 * notification when a lookup filter finishes downloading. Helpers also resolve names to FilterInfo
 * entries and detect built-in filters by probing the assets folder.
 */
package com.lantavel.colorcam.engine.filter;

import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.utils.ConfigValueUtils;
import com.lantavel.colorcam.utils.FilterDownloadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile FilterManager instance;
    /**
     * Static and shared by every caller; loadFilters rebuilds both lists together.
     */
    private static ArrayList<FilterInfo> filterInfos = new ArrayList<>();
    private static ArrayList<FilterGroup> filterGroups = new ArrayList<>();

    private FilterDownloadManager.FilterDownloadListener taskListener = new FilterDownloadManager.FilterDownloadListener() {

        @Override
        public void onStarted(StickerFile stickerFile) {

        }

        @Override
        public void onProgress(StickerFile stickerFile, float percent) {

        }

        @Override
        public void onSizeReceived(StickerFile stickerFile, long totalSize) {

        }

        @Override
        public void onCancelled(StickerFile stickerFile) {

        }


        // announces a finished lookup filter download
        @Override
        public void onSucceeded(StickerFile stickerFile) {
            // Only downloads in the "lookupFilter" category count; the notification carries the
            // filter name under "key_filter_name".
            if (TextUtils.equals(stickerFile.getCategory(), "lookupFilter")) {
                String filterName = stickerFile.getName();
                com.tormerio.commons.data.DataBundle bundle = new com.tormerio.commons.data.DataBundle();
                bundle.putString("key_filter_name", findFilterInfo(filterName).getName());
                com.tormerio.commons.notification.NotificationCenter.sendNotification("notification_insert_filter_finish", bundle);
            }
        }

        @Override
        public void onFailed(StickerFile stickerFile) {

        }
    };

    private FilterManager() {
        // Loads the catalogue before registering the listener, so download callbacks can resolve
        // names against the loaded filters.
        getFilterInfos();
        FilterDownloadManager.getInstance().addListener(taskListener);
    }

    public static FilterManager getInstance() {
        if (instance == null) {
            synchronized (FilterManager.class) {
                if (instance == null) {
                    instance = new FilterManager();
                }
            }
        }
        return instance;
    }

    private static FilterInfo createOriginalFilter() {
        FilterInfo originalFilter = new FilterInfo(
                "original",
                "Original",
                null,
                100,
                "");
        return originalFilter;
    }

    /**
     * Loads only when the list is empty and returns a copy, so callers may add or remove entries
     * without affecting the shared list.
     */
    public static ArrayList<FilterInfo> getFilterInfos() {
        if (filterInfos.isEmpty()) {
            loadFilters();
        }
        return new ArrayList<>(filterInfos);
    }

    public static ArrayList<FilterInfo> getFilterInfosWithOriginal() {
        ArrayList<FilterInfo> infos = getFilterInfos();
        // Both inserts go to index 0, so the final order is the type 101 entry, then "original",
        // then the configured filters.
        infos.add(0, createOriginalFilter());
        infos.add(0, new FilterInfo(101));
        return infos;
    }

    public static ArrayList<FilterGroup> getFilterGroups() {
        if (filterGroups.isEmpty()) {
            // Groups and filters fill in the same pass, so loading the filters also loads the
            // groups.
            getFilterInfos();
        }
        return new ArrayList<>(filterGroups);
    }

    /**
     * Synchronized so that two reloads cannot interleave their clear and add steps on the shared
     * lists.
     */
    public synchronized static void loadFilters() {
        filterInfos.clear();
        filterGroups.clear();

        List<Map> filters = (List) HSConfig.getList("Application", "FilterGroup");

        for (Map mapGroup : filters) {
            String groupName = (String) mapGroup.get("name");
            String color = (String) mapGroup.get("color");
            String displayName = (String) mapGroup.get("DisplayName");
            String groupDescription = (String) mapGroup.get("Description");
            FilterGroup filterGroup = new FilterGroup(groupName, color, displayName, groupDescription);
            List<Map> filterMaps = (List) mapGroup.get("filterList");
            for (Map mapFilter : filterMaps) {
                String name = (String) mapFilter.get("Name");
                // A missing or unparsable Type defaults to 0, a lookup filter; each unlock flag
                // below defaults to false.
                int type = ConfigValueUtils.toInt(mapFilter.get("Type"), 0);
                String displayNameS = (String) mapFilter.get("DisplayName");
                String className = (String) mapFilter.get("ClassName");
                String description = mapFilter.get("Description") == null ? "" : (String) mapFilter.get("Description");
                FilterInfo filterInfo = new FilterInfo(name, displayNameS, className, type, description);

                // Every filter takes its group's colour and group name, which getOriginalPath
                // later relies on.
                filterInfo.setColor(color);
                filterInfo.setGroupName(groupName);
                filterInfo.setNeedNewVersionToUnlock(ConfigValueUtils.toBoolean(mapFilter.get("needNewVersionToUnlock"), false));
                filterInfo.setRateToUnlock(ConfigValueUtils.toBoolean(mapFilter.get("rateToUnlock"), false));
                filterInfo.setNeedDownloadApp(ConfigValueUtils.toBoolean(mapFilter.get("needDownloadApp"), false));

                filterGroup.addFilter(filterInfo);
                filterInfos.add(filterInfo);
            }
            filterGroups.add(filterGroup);
        }
    }

    /**
     * Searches the loaded list without triggering a load; an unknown name gets a new entry built
     * by FilterInfo(String), so this never returns null.
     */
    public static FilterInfo findFilterInfo(String effectName) {
        for (FilterInfo filterInfo : filterInfos) {
            if (TextUtils.equals(filterInfo.getName(), effectName)) {
                return filterInfo;
            }
        }
        FilterInfo filterInfo = new FilterInfo(effectName);
        return filterInfo;
    }

    static String getRemoteFilterBaseUrl() {
        // Appends "FilterGroup/" to the configured remote content URL.
        String baseUrl = HSConfig.getString("Application", "Server", "RemoteContentDownloadURL");
        return baseUrl + "FilterGroup/";
    }

    public static boolean isBuiltInFilter(String name) {
        try {
            // Succeeds only if the asset "lookupFilter/<name>.png" can be opened; the stream is
            // closed at once because only its existence matters.
            com.tormerio.app.framework.AppContext.getContext().getAssets().open(FilterInfo.getLookupAssetPath(name)).close();
            return true;
        } catch (IOException e) {
            // A missing asset is the normal result for a downloaded filter, so it is logged at
            // info level and reported as false.
            com.tormerio.commons.utils.Logger.info(name + " is not buildIn filter");
        }
        return false;
    }
}
