/*
 * Receives the service's clean events, keeps every cleaned cache in arrival order and forwards
 * each event to the agent. On success or failure it releases the binding after notifying.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheCleanListener;

import java.util.ArrayList;
import java.util.List;

class CleanServiceListener extends ICommonFileCacheCleanListener.Stub {
    final CleanServiceCallback callback;
    List<HSCommonFileCache> cleaned = new ArrayList<>();

    CleanServiceListener(CleanServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStarted() {
        callback.agent.notifyStarted();
    }

    @Override
    public void onProgressUpdated(int progress, int count, HSCommonFileCache cache) {
        // Every progress item is kept, duplicates included, and this same list is later passed on
        // as the cleaned result.
        cleaned.add(cache);
        callback.agent.notifyItemCleaned(progress, count, cache);
    }

    @Override
    public void onSucceeded(long timeConsumption) {
        callback.agent.notifyFinished(cleaned, timeConsumption);
        callback.connector.unbind();
    }

    @Override
    public void onFailed(int code, String message) {
        callback.agent.notifyError(code, message);
        callback.connector.unbind();
    }
}
