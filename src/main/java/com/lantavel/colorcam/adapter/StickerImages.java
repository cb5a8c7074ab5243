/*
 * Turns a sticker uri into a bitmap and passes it to a callback. Local decoding runs on the
 * calling thread and calls back before load returns; only when it yields nothing does a uri with a
 * scheme go to the initialised universal image loader, which calls back later.
 */
package com.lantavel.colorcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;

/**
 * Loads sticker images for the sticker lists: bundled ("assets://") and local files are decoded
 * here, other uris go through the image loader.
 */
class StickerImages {

    interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    /** Decodes the image at uri, at most about maxSize pixels on its longer side (0 = full size). */
    static void load(Context context, String uri, int maxSize, final Callback callback) {
        // Failed local decodes return null, so a bundled or file uri that fails here still
        // contains "://" and is tried once more through the image loader.
        Bitmap bitmap = decodeLocal(context, uri, maxSize);
        if (bitmap != null) {
            callback.onLoaded(bitmap);
        } else if (uri != null && uri.contains("://") && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                    // With no bitmap, and also when the loader is not initialised or the uri has
                    // no scheme, the callback is never called.
                    if (loadedImage != null) {
                        callback.onLoaded(loadedImage);
                    }
                }
            });
        }
    }

    private static Bitmap decodeLocal(Context context, String uri, int maxSize) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (uri.startsWith(ImageDownloader.Scheme.ASSETS.wrap(""))) {
                String assetPath = ImageDownloader.Scheme.ASSETS.crop(uri);
                options.inSampleSize = sampleSize(context, assetPath, true, maxSize);
                try (InputStream in = context.getAssets().open(assetPath)) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
            String path = uri.startsWith(ImageDownloader.Scheme.FILE.wrap("")) ? ImageDownloader.Scheme.FILE.crop(uri) : uri;
            // A path still carrying a scheme is left for the image loader.
            if (!path.contains("://")) {
                options.inSampleSize = sampleSize(context, path, false, maxSize);
                return BitmapFactory.decodeFile(path, options);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static int sampleSize(Context context, String path, boolean asset, int maxSize) throws Exception {
        if (maxSize <= 0) {
            return 1;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (asset) {
            try (InputStream in = context.getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
        } else {
            BitmapFactory.decodeFile(path, bounds);
        }
        int sample = 1;
        // Doubles the sample while halving again still leaves the longer side at least maxSize;
        // e.g. 1000x800 with maxSize 256 gives 2 (500 px), since 1000/4 = 250 falls short.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }
}
