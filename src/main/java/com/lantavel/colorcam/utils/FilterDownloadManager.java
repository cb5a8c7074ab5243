/*
 * Downloads run one at a time: download() marks the file in the downloading set and queues fetch()
 * on a single worker thread. fetch() streams the file to its temp path, renames it to its final
 * path and unpacks a ".zip" package. Each listener callback is handed to the main thread through
 * post() or finish(), and finish() also clears the downloading mark there. At delivery time, the
 * global listeners are collected first and the file's own listeners after them, so adding or
 * removing a listener takes effect for the callbacks that have not yet run.
 */
package com.lantavel.colorcam.utils;

import android.os.Handler;
import android.os.Looper;

import com.lantavel.colorcam.beautysticker.StickerFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads content files (filter lookups, sticker and live-sticker packages) from the content
 * server, one at a time, into their StickerFile paths. A ".zip" package is unpacked into its base
 * folder. Listeners hear about every file (addListener(listener)) or about one file; all callbacks
 * come on the main thread.
 */
public class FilterDownloadManager {

    public interface FilterDownloadListener {
        void onStarted(StickerFile file);

        void onProgress(StickerFile file, float progress);

        void onSizeReceived(StickerFile file, long totalSize);

        void onSucceeded(StickerFile file);

        void onFailed(StickerFile file);

        void onCancelled(StickerFile file);
    }

    private static FilterDownloadManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued files are fetched strictly in the order download() was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<FilterDownloadListener> globalListeners = new ArrayList<>();
    /**
     * Listeners for one file, keyed by StickerFile equality; an empty list stays in the map after
     * its last listener is removed.
     */
    private final Map<StickerFile, List<FilterDownloadListener>> fileListeners = new HashMap<>();
    /**
     * Holds a file from download() until finish() runs on the main thread, so a second request for
     * the same file is refused in between.
     */
    private final Set<StickerFile> downloading = new HashSet<>();

    public static synchronized FilterDownloadManager getInstance() {
        if (instance == null) {
            instance = new FilterDownloadManager();
        }
        return instance;
    }

    public void addListener(FilterDownloadListener listener) {
        // Adding the same listener twice keeps one entry, so each event reaches it once.
        if (!globalListeners.contains(listener)) {
            globalListeners.add(listener);
        }
    }

    public void addListener(StickerFile file, FilterDownloadListener listener) {
        List<FilterDownloadListener> listeners = fileListeners.get(file);
        if (listeners == null) {
            listeners = new ArrayList<>();
            fileListeners.put(file, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StickerFile file, FilterDownloadListener listener) {
        List<FilterDownloadListener> listeners = fileListeners.get(file);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public boolean isDownloading(StickerFile file) {
        return downloading.contains(file);
    }

    /**
     * Queues the file unless it is downloading already; false then.
     */
    public boolean download(final StickerFile file) {
        // Set.add returns false when the file is already present, which both detects the duplicate
        // and claims the slot in one step.
        if (!downloading.add(file)) {
            return false;
        }
        executor.execute(() -> fetch(file));
        return true;
    }

    private void fetch(StickerFile file) {
        post(file, l -> l.onStarted(file));
        File temp = new File(file.getTempFilePath());
        File target = new File(file.getFilePath());
        HttpURLConnection connection = null;
        try {
            // The temp file's folder may not exist yet on the first download of its category.
            temp.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(file.getStoragePath()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 is thrown into the catch block below, so it ends as
            // onFailed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + file.getStoragePath());
            }
            // getContentLength is -1 when the server sends no length; onSizeReceived still gets
            // that value.
            final long total = connection.getContentLength();
            post(file, l -> l.onSizeReceived(file, total));
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Without a known total there is no fraction to report, so onProgress is
                    // skipped. For example, 4096 of 16384 bytes gives 0.25.
                    if (total > 0) {
                        final float progress = (float) done / total;
                        post(file, l -> l.onProgress(file, progress));
                    }
                }
            }
            // An empty body counts as a failure. Writing to the temp name first means the final
            // path only ever holds a complete download.
            if (done == 0 || !temp.renameTo(target)) {
                throw new IOException("Download of " + file.getName() + " could not be stored");
            }
            if (target.getName().endsWith(".zip")) {
                File folder = new File(file.getBaseFolder());
                ZipUtils.unzip(target, folder);
            }
            finish(file, true);
        } catch (Exception e) {
            // On any failure, including a failed unzip, both files are removed so no partial
            // package is left at the final path.
            temp.delete();
            target.delete();
            finish(file, false);
        } finally {
            // Runs on success and failure alike, releasing the connection after the streams are
            // closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void finish(StickerFile file, boolean success) {
        mainHandler.post(() -> {
            // The mark is cleared before listeners run, so a listener that checks isDownloading or
            // restarts the download sees the file as free.
            downloading.remove(file);
            for (FilterDownloadListener l : listenersOf(file)) {
                if (success) {
                    l.onSucceeded(file);
                } else {
                    l.onFailed(file);
                }
            }
        });
    }

    private interface Call {
        void on(FilterDownloadListener listener);
    }

    private void post(StickerFile file, Call call) {
        mainHandler.post(() -> {
            for (FilterDownloadListener l : listenersOf(file)) {
                call.on(l);
            }
        });
    }

    private List<FilterDownloadListener> listenersOf(StickerFile file) {
        // A fresh copy, so a listener that removes itself during its callback does not disturb the
        // loop over this list.
        List<FilterDownloadListener> all = new ArrayList<>(globalListeners);
        List<FilterDownloadListener> own = fileListeners.get(file);
        if (own != null) {
            all.addAll(own);
        }
        return all;
    }
}
