/*
 * Decides which edit-menu entries show a "new" mark and clears the mark once the user opens one. A
 * single shared instance builds a tree of MarkNode objects (home, then the edit group, then the
 * adjust, beauty and body groups, then their menu items) and indexes every node by key. A leaf is
 * marked when its key is in the remote feature list and not in the visited set kept in default
 * shared preferences. A click unmarks the leaf, which spreads up the tree, records the key as
 * visited and broadcasts a notification. A config change reloads the list, re-marks matching nodes
 * and sends the same notification.
 */
package com.lantavel.colorcam.newmark;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMarkManager {
    private Map<String, MarkNode<String>> nodesByKey = new HashMap<>();
    private MarkNode<String> homeNode = new MarkNode<>("MENU_HOME");
    private MarkNode<String> currentGroup;

    /**
     * Keys eligible for a new mark, replaced on each config reload.
     */
    private List<String> newMarkFeatures;

    private static volatile NewMarkManager instance;

    private void reloadFeatureConfig() {
        //noinspection unchecked
        newMarkFeatures = (List<String>) HSConfig.getList("Application", "FeatureShowNewMarkConfig", "Feature");
    }

    /**
     * Double-checked locking; the volatile field lets other threads see a fully built instance.
     */
    public static NewMarkManager getInstance() {
        if (instance == null) {
            synchronized (NewMarkManager.class) {
                if (instance == null) {
                    instance = new NewMarkManager();
                }
            }
        }
        return instance;
    }

    private NewMarkManager() {
        nodesByKey.put("MENU_HOME", homeNode);

        newMarkFeatures = new ArrayList<>();
        // Loaded before initMenus so the first shouldShowNewMark calls see the configured keys.
        reloadFeatureConfig();

        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", (s, o) -> {
            if (TextUtils.equals(s, "hs.commons.config.CONFIG_CHANGED")) {
                reloadFeatureConfig();
                for (String featureName : newMarkFeatures) {
                    MarkNode<String> featureNode = nodesByKey.get(featureName);
                    // configured features may have no menu node in this build
                    if (featureNode != null && shouldShowNewMark(featureName)) {
                        featureNode.setMarked(true);
                    }
                }
                // Observers are told to refresh even if nothing was re-marked.
                NotificationCenter.sendNotification("notification_new_mark_clicked");
            }
        });

        initMenus();
    }

    private void initMenus() {
        // MENU_EDIT must be added first, because addGroup sets currentGroup and the following
        // calls attach their groups under it.
        addGroup("MENU_EDIT");
        addGroupWithFeatures("MENU_ADJUST");
        addGroupWithFeatures("MENU_BEAUTY");
        addGroupWithFeatures("MENU_BODY");
    }

    private void addGroup(String key) {
        currentGroup = new MarkNode<>(key);
        nodesByKey.put(key, currentGroup);
        homeNode.addChild(currentGroup);
    }

    private void addGroupWithFeatures(String key) {
        MarkNode<String> groupNode = new MarkNode<>(key);
        currentGroup.addChild(groupNode);
        nodesByKey.put(key, groupNode);

        List<EditMenuFactory.MenuItem2> menuItems;
        switch (key) {
            case "MENU_ADJUST":
                menuItems = EditMenuFactory.getAdjustMenus();
                break;
            case "MENU_BEAUTY":
                menuItems = EditMenuFactory.getBeautyMenus();
                break;
            case "MENU_BODY":
                menuItems = EditMenuFactory.getSlimMenus();
                break;
            default:
                menuItems = Collections.emptyList();
                break;
        }

        for (EditMenuFactory.MenuItem2 menuItem : menuItems) {
            MarkNode<String> node = new MarkNode<>(menuItem.menuKey);
            groupNode.addChild(node);
            nodesByKey.put(menuItem.menuKey, node);
            if (shouldShowNewMark(menuItem.menuKey)) {
                node.setMarked(true);
            }
        }
    }

    public void markItemClicked(String key) {
        MarkNode<String> node = nodesByKey.get(key);
        // Only leaves can be cleared directly; group keys clear when their last marked child is
        // cleared.
        if (node == null || !node.isLeaf()) {
            return;
        }
        node.setMarked(false);
        saveVisited(node.getValue());
        NotificationCenter.sendNotification("notification_new_mark_clicked");
    }

    private boolean shouldShowNewMark(String menuKey) {
        // An empty default set means nothing has been visited yet, so any configured key shows a
        // mark.
        return !PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getStringSet("PREF_KET_VISITED_FEATURE_SET_PREFIX", new HashSet<>()).contains(menuKey)
                && newMarkFeatures.contains(menuKey);
    }

    private void saveVisited(String visitedFeature) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Copies the stored set before adding, since the set returned by getStringSet must not be
        // changed in place.
        Set<String> oldSet = new HashSet<>(preferences.getStringSet("PREF_KET_VISITED_FEATURE_SET_PREFIX", new HashSet<>()));
        oldSet.add(visitedFeature);
        editor.putStringSet("PREF_KET_VISITED_FEATURE_SET_PREFIX", oldSet);
        editor.apply();
    }

    public boolean hasNewMark(String key) {
        // Because marks spread to ancestors, group keys such as MENU_ADJUST report true after a
        // child under them was marked.
        MarkNode<String> node = nodesByKey.get(key);
        return node != null && node.isMarked();
    }
}
