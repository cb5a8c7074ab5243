package com.tormerio.device.clean.junk.cache.nonapp.commonrule;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of the common-rule file-cache scan and clean agents, called on the handler given with
 * the listener.
 */
public class CommonRuleCallbacks {

    public interface ScanObserver {
        void onStarted();

        void onProgressUpdated(int progress, int count, HSCommonFileCache cache);

        /** The found caches by group, each group largest first. */
        void onSucceeded(Map<String, List<HSCommonFileCache>> resultsByGroup, long timeConsumption);

        void onFailed(int code, String message);
    }

    public interface CleanListener {
        void onStarted();

        void onProgressUpdated(int progress, int count, HSCommonFileCache cache);

        void onSucceeded(List<HSCommonFileCache> cleanedFileCaches, long timeConsumption);

        void onFailed(int code, String message);
    }
}
