package com.lantavel.colorcam.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.lantavel.colorcam.beautysticker.StickerFile;
import com.tormerio.app.framework.AppContext;

/**
 * The download files of filters, sticker groups and live stickers, and starting their downloads
 * with FilterDownloadManager.
 */
public class FilterDownloadUtils {

    /**
     * What a requested download reports back, on the main thread.
     */
    public interface DownloadCallback {
        /**
         * The request was taken: the item's lock no longer applies and its download began.
         */
        default void onUnlocked() {
        }

        default void onSuccess() {
        }

        default void onFailure() {
        }

        /**
         * The request ended without a download; clearSelection asks the caller to drop its
         * pending choice.
         */
        default void onCancelled(boolean clearSelection) {
        }

        /**
         * The download ended, after onSuccess or onFailure.
         */
        default void onFinished(boolean success) {
        }
    }

    /**
     * A filter's lookup image: <files>/lookupFilter/<name>.png, the file FilterInfo reads.
     */
    public static StickerFile forFilter(String name) {
        return new StickerFile(name, "lookupFilter", "lookupFilter", ".png", true, "filter");
    }

    /**
     * A sticker group's package, unpacked into <files>/Stickers/<name>.
     */
    public static StickerFile forSticker(String name) {
        return new StickerFile(name, "Stickers", "sticker", ".zip", true, "sticker");
    }

    /**
     * A live sticker's effect package, unpacked into <files>/liveStickers/<name>, the folder
     * LiveSticker reads.
     */
    public static StickerFile forLiveSticker(String name) {
        return new StickerFile(name, "liveStickers", "livesticker", ".zip", true, "liveSticker");
    }

    public static boolean isDownloading(StickerFile file) {
        return FilterDownloadManager.getInstance().isDownloading(file);
    }

    /**
     * Starts the download at once; false when it is running already.
     */
    public static boolean startDownload(StickerFile file) {
        return FilterDownloadManager.getInstance().download(file);
    }

    /**
     * A download the user asked for from a screen (source: "camera", "edit", "home", "store"):
     * it starts, and the callback, if any, hears how it ended. A finished filter is remembered
     * as downloaded.
     */
    public static void requestDownload(Activity activity, final StickerFile file, Drawable preview,
                                       final DownloadCallback callback, String source, boolean fromPromotion) {
        FilterDownloadManager.getInstance().addListener(file, new FilterDownloadManager.FilterDownloadListener() {
            @Override
            public void onStarted(StickerFile f) {
            }

            @Override
            public void onProgress(StickerFile f, float progress) {
            }

            @Override
            public void onSizeReceived(StickerFile f, long totalSize) {
            }

            @Override
            public void onSucceeded(StickerFile f) {
                FilterDownloadManager.getInstance().removeListener(file, this);
                if ("lookupFilter".equals(f.getCategory())) {
                    PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).edit()
                            .putBoolean(f.getName() + "FilterHasDownload", true).apply();
                }
                if (callback != null) {
                    callback.onSuccess();
                    callback.onFinished(true);
                }
            }

            @Override
            public void onFailed(StickerFile f) {
                FilterDownloadManager.getInstance().removeListener(file, this);
                if (callback != null) {
                    callback.onFailure();
                    callback.onFinished(false);
                }
            }

            @Override
            public void onCancelled(StickerFile f) {
                FilterDownloadManager.getInstance().removeListener(file, this);
                if (callback != null) {
                    callback.onCancelled(false);
                }
            }
        });
        // A download already running reports to the listener above when it ends.
        startDownload(file);
        if (callback != null) {
            callback.onUnlocked();
        }
    }
}
