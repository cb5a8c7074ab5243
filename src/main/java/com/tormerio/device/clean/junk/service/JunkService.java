/*
 * Serves the IJunkService binder. Each scan or clean request is queued on one static single-thread
 * executor, so requests run one at a time in the order they were queued, and the binder call
 * returns at once. A scan walks the external storage tree depth-first, classifies each file with
 * groupOf and keeps files of the requested groups that are old enough. Only after the walk does it
 * report each found file, then succeed or fail. Cancels are tracked by request number: a cancel
 * stops the running scan and the scans queued before it, but not later ones.
 */
package com.tormerio.device.clean.junk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.tormerio.commons.utils.Logger;
import com.tormerio.device.clean.junk.IJunkService;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheCleanListener;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.ICommonFileCacheScanListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bound service that scans and cleans the file caches found by the common rules on the shared
 * storage. A rule puts a file into a group: "Log" (*.log), "Temp" (*.tmp, *.temp), "Thumbnail"
 * (files in a .thumbnails folder) and "Cache" (files in a cache or .cache folder). Scans and cleans
 * run one after another on one worker thread.
 */
public class JunkService extends Service {

    private static final String TAG = "JunkService";

    public static final String GROUP_LOG = "Log";
    public static final String GROUP_TEMP = "Temp";
    public static final String GROUP_THUMBNAIL = "Thumbnail";
    public static final String GROUP_CACHE = "Cache";

    /** A quick scan looks this many folder levels below the storage root. */
    private static final int QUICK_SCAN_DEPTH = 4;

    /**
     * Static, so every instance shares this one thread and the cancel state below; scans never
     * overlap, which lets scanCanceled serve as a single flag for the running scan.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean scanCanceled = new AtomicBoolean(false);
    private static final AtomicLong scanRequests = new AtomicLong();
    /**
     * The highest request number that a cancel covered. For example, with requests 1 and 2 queued,
     * a cancel sets this to 2 and then request 3 arrives: scan 2 starts with the flag set, and
     * scan 3 starts with it cleared.
     */
    private static final AtomicLong scansCanceledUpTo = new AtomicLong();

    private final IJunkService.Stub binder = new IJunkService.Stub() {
        @Override
        public void scanCommonFileCaches(final boolean isQuickScan, final List<String> requestGroups, final long scanPeriod,
                                         final ICommonFileCacheScanListener listener) {
            final long request = scanRequests.incrementAndGet();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Holding the lock that cancelCommonFileCacheScan uses keeps a cancel from
                    // landing between the read of scansCanceledUpTo and the set, which would clear
                    // a cancel meant for this scan.
                    synchronized (scanCanceled) {
                        scanCanceled.set(request <= scansCanceledUpTo.get());
                    }
                    scan(isQuickScan, requestGroups, scanPeriod, listener);
                }
            });
        }

        @Override
        public void cleanCommonFileCaches(final List<HSCommonFileCache> fileCaches, final ICommonFileCacheCleanListener listener) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    clean(fileCaches, listener);
                }
            });
        }

        @Override
        public void cancelCommonFileCacheScan() {
            synchronized (scanCanceled) {
                scansCanceledUpTo.set(scanRequests.get());
                scanCanceled.set(true);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Files modified less than scanPeriod ms ago are left out as still in use (0 takes every
     * file). A cancel ends the scan with onFailed(1).
     */
    static void scan(boolean isQuickScan, List<String> requestGroups, long scanPeriod, ICommonFileCacheScanListener listener) {
        long start = SystemClock.elapsedRealtime();
        try {
            listener.onStarted();
            List<HSCommonFileCache> found = new ArrayList<>();
            // A file is kept only if lastModified is at or before this cutoff. With scanPeriod
            // 60000 and a clock of 1,000,000, files modified after 940,000 are skipped.
            long newestTime = System.currentTimeMillis() - scanPeriod;
            // A scanPeriod of 0 or less gives a cutoff of Long.MAX_VALUE, so every file passes the
            // age test.
            boolean completed = walk(Environment.getExternalStorageDirectory(), 0, isQuickScan ? QUICK_SCAN_DEPTH : Integer.MAX_VALUE,
                    requestGroups, scanPeriod > 0 ? newestTime : Long.MAX_VALUE, found);
            // Each callback carries a 1-based index and the total found; a cancel between
            // callbacks ends the loop, and the scan then fails.
            for (int i = 0; completed && i < found.size(); i++) {
                listener.onProgressUpdated(i + 1, found.size(), found.get(i));
                completed = !scanCanceled.get();
            }
            if (completed) {
                listener.onSucceeded(SystemClock.elapsedRealtime() - start);
            } else {
                listener.onFailed(1, "Canceled");
            }
        } catch (RemoteException | RuntimeException e) {
            // Both a failed callback and an error in the walk end in onFailed(4); if that call
            // fails too, the exception is dropped.
            Logger.error(TAG, "scan failed: " + e);
            try {
                listener.onFailed(4, e.getMessage());
            } catch (RemoteException ignored) {
            }
        }
    }

    /** Returns false when the scan was canceled on the way. */
    private static boolean walk(File dir, int depth, int maxDepth, List<String> requestGroups, long newestTime,
                                List<HSCommonFileCache> found) {
        // A folder that cannot be listed is skipped and counted as finished, not as canceled.
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            if (scanCanceled.get()) {
                return false;
            }
            if (file.isDirectory()) {
                // A canceled nested walk has to return false through every level; otherwise the
                // parent would keep listing.
                if (depth < maxDepth && !walk(file, depth + 1, maxDepth, requestGroups, newestTime, found)) {
                    return false;
                }
            } else {
                String group = groupOf(file);
                if (group != null && (requestGroups == null || requestGroups.isEmpty() || requestGroups.contains(group))
                        && file.lastModified() <= newestTime) {
                    found.add(new HSCommonFileCache(file.getAbsolutePath(), group, file.length()));
                }
            }
        }
        return true;
    }

    /** The rule group of a file, or null when no common rule takes it. */
    static String groupOf(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        String parent = file.getParentFile() == null ? "" : file.getParentFile().getName().toLowerCase(Locale.US);
        // The first matching check wins, so a .log file inside a cache folder is Log. Only the
        // immediate parent folder counts: a file in cache/sub/ gets no group.
        if (name.endsWith(".log")) {
            return GROUP_LOG;
        }
        if (name.endsWith(".tmp") || name.endsWith(".temp")) {
            return GROUP_TEMP;
        }
        if (parent.equals(".thumbnails")) {
            return GROUP_THUMBNAIL;
        }
        if (parent.equals("cache") || parent.equals(".cache")) {
            return GROUP_CACHE;
        }
        return null;
    }

    /** Reports each cache that is gone after the delete; caches that stay are not reported. */
    static void clean(List<HSCommonFileCache> fileCaches, ICommonFileCacheCleanListener listener) {
        long start = SystemClock.elapsedRealtime();
        try {
            listener.onStarted();
            // A null list counts as empty: onStarted, then onSucceeded with no progress.
            int count = fileCaches == null ? 0 : fileCaches.size();
            for (int i = 0; i < count; i++) {
                HSCommonFileCache cache = fileCaches.get(i);
                File file = new File(cache.getPath());
                delete(file);
                // Indices keep each cache's place in the input list. With three caches and the
                // second left in place, the callbacks carry 1/3 and 3/3.
                if (!file.exists()) {
                    listener.onProgressUpdated(i + 1, count, cache);
                }
            }
            listener.onSucceeded(SystemClock.elapsedRealtime() - start);
        } catch (RemoteException | RuntimeException e) {
            Logger.error(TAG, "clean failed: " + e);
            try {
                listener.onFailed(4, e.getMessage());
            } catch (RemoteException ignored) {
            }
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain file; a folder's contents are deleted first because
        // File.delete does not remove a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Logger.debug(TAG, "not deleted: " + file);
        }
    }
}
