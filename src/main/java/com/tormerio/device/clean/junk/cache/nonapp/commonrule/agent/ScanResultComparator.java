/*
 * Orders scan results by size so each group's list can be sorted; the raw Comparator casts both
 * arguments to HSCommonFileCache.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.common.utils.HandlerUtils;

import java.util.Comparator;

class ScanResultComparator implements Comparator {
    final ScanServiceListener listener;

    ScanResultComparator(ScanServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // An element that is not an HSCommonFileCache would throw ClassCastException here.
        return compareCaches((HSCommonFileCache) o1, (HSCommonFileCache) o2);
    }

    // Arguments are swapped so that larger values come first.
    public int compareCaches(HSCommonFileCache t1, HSCommonFileCache t2) {
        // Example: for caches sized 10 and 30, the sizes are compared as 30 against 10, so the
        // 30-sized cache sorts first.
        return HandlerUtils.compare(t2.getSize(), t1.getSize());
    }
}
