/*
 * Collects scan results from the service, grouped by each cache's group, and relays each found
 * item to the agent. On success it sorts every group with ScanResultComparator before handing the
 * whole map to the agent.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheScanListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScanServiceListener extends ICommonFileCacheScanListener.Stub {
    /**
     * HashMap permits a null key, so caches whose group is null all land in one list under null.
     */
    Map<String, List<HSCommonFileCache>> resultsByGroup = new HashMap<>();
    final ScanServiceCallback callback;

    ScanServiceListener(ScanServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStarted() {
        callback.agent.notifyScanStarted();
    }

    @Override
    public void onProgressUpdated(int progress, int count, HSCommonFileCache cache) {
        final String group = cache.getGroup();
        List<HSCommonFileCache> resultsInGroup = resultsByGroup.get(group);
        if (resultsInGroup == null) resultsInGroup = new ArrayList<>();
        resultsInGroup.add(cache);
        // Example: caches A and C in group x and B in group y give {x=[A, C], y=[B]}; the put
        // re-stores an existing list and registers a new one.
        resultsByGroup.put(group, resultsInGroup);
        callback.agent.notifyItemFound(progress, count, cache);
    }

    @Override
    public void onSucceeded(long duration) {
        for (List<HSCommonFileCache> resultsInGroup : resultsByGroup.values()) {
            // Sorting happens in place, on the same lists the observers will receive.
            Collections.sort(resultsInGroup, new ScanResultComparator(this));
        }
        callback.agent.notifyCompleted(resultsByGroup, duration);
        callback.connector.unbind();
    }

    @Override
    public void onFailed(int code, String message) {
        callback.agent.notifyError(code, message);
        callback.connector.unbind();
    }
}
