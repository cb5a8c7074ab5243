/*
 * Loads thumbnails for image views off the main thread and keeps decoded bitmaps in a memory cache
 * keyed by path. load tags the view with the path, then either serves a cached bitmap or shows a
 * placeholder and queues an image or video task on a five-thread pool. The task decodes a
 * downsampled bitmap, caches it and posts an ImageSetter to the main looper. ImageSetter applies
 * the result only while the view's tag still matches the path, so a view rebound to another item
 * keeps its newer content.
 */
package com.lantavel.colorcam.album.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.colorcam.utils.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static ImageLoader instance;

    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;

    /**
     * Shared by all views; it is shown while loading and whenever decoding yields no bitmap.
     */
    private static final Drawable placeholder = new ColorDrawable(Color.parseColor("#ffadadad"));

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        executor = Executors.newFixedThreadPool(5);

        long max = Runtime.getRuntime().maxMemory();
        // The cache budget is a sixteenth of the heap limit, measured in bytes by sizeOf. For
        // example, a 256 MB heap gives 16 MB of bitmaps.
        int cacheSize = (int)(max / 16);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static ImageLoader getInstance() {
        if(instance == null) {
            synchronized(ImageLoader.class) {
                if(instance == null) {
                    instance = new ImageLoader();
                }
            }
        }

        return instance;
    }

    public void load(ImageView imageView, String path, boolean video, int orientation, int destWidth, int destHeight) {
        load(imageView, path, video, orientation, destWidth, destHeight, null);
    }

    public void load(ImageView imageView, String path, boolean video, int orientation, int destWidth, int destHeight, ImageLoadListener imageLoadListener) {
        // The tag records the path this view currently wants, and ImageSetter checks it before
        // touching the view.
        imageView.setTag(path);

        // LruCache rejects null keys, so a null path skips the lookup. Its task then only logs an
        // error, and the placeholder stays.
        Bitmap bitmap = path == null ? null : getCachedBitmap(path);

        if(bitmap == null) {
            // set resource as placeholder in case disk loading takes too long
            imageView.setImageDrawable(placeholder);

            ImageLoadTask task;
            if(video) {
                // Video thumbnails ignore orientation and the requested size.
                task = new VideoLoadTask(imageView, path, destWidth, destHeight, imageLoadListener);
            }

            else {
                task = new ImageLoadTask(imageView, path, orientation, destWidth, destHeight, imageLoadListener);
            }

            executor.execute(task);
        }

        else {
            // set image on main UI thread
            ImageSetter setter = new ImageSetter();
            setter.imageView = imageView;
            setter.path = path;
            setter.bitmap = bitmap;
            setter.listener = imageLoadListener;
            // Even a cache hit is posted rather than applied at once, so view updates and listener
            // calls always run from the main looper.
            mainHandler.post(setter);
        }
    }

    private Bitmap decodeSampledBitmap(String path, int orientation, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File file = new File(path);

        // A missing file returns null, which ImageSetter turns into the placeholder.
        if(file.exists()) {
            // Configure options to just decode dimension of image
            BitmapFactory.Options options;
            BufferedInputStream is = null;

            try {
                is = new BufferedInputStream(new FileInputStream(file));
                options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // The bounds pass consumes the stream, so it is closed and reopened for the real
                // decode.
                is.close();

                // calculate scaling factor
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;

                boolean loaded = false;

                // on a decoding failure retry with a doubled sample size
                while(!loaded) {
                    is = new BufferedInputStream(new FileInputStream(file));
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, options);

                        if(orientation != 0) {
                            bitmap = BitmapUtils.rotate(bitmap, orientation);
                        }

                        loaded = true;
                    } catch(Exception | OutOfMemoryError e) {
                        // Any exception or out-of-memory error during decode or rotation doubles
                        // the sample size, which quarters the pixel count. The loop exits only
                        // after a pass completes without throwing.
                        options.inSampleSize *= 2;
                    }

                    is.close();
                }

            } catch(IOException e) {
                e.printStackTrace();
                // An I/O failure while opening or closing the file yields null.
                bitmap = null;
            }
            finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

    public interface ImageLoadListener {
        /**
         * When a listener is given, it receives the bitmap instead of the loader setting it on the
         * view.
         */
        void onImageLoaded(Bitmap bitmap, ImageView imageView, String path);
    }

    /**
     * Calculates an appropriate sample image height/width based on the target
     * image width/height.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000×3000 image with a 300×300 request doubles up to 16, giving 250×187,
        // because at 8 the sides would still be 500×375. The result can therefore fall below the
        // requested size.
        if(height > reqHeight || width > reqWidth) {

            while((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fills size with the view's measured width and height. Wrap-content or unmeasured (zero)
     * sides are replaced by the screen dimension, and a view with no layout params gets the full
     * screen size.
     */
    private void getTargetSize(ImageView view, int[] size) {
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if(params == null) {
            size[0] = metrics.widthPixels;
            size[1] = metrics.heightPixels;
        } else {
            size[0] = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : view.getMeasuredWidth();

            size[1] = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : view.getMeasuredHeight();
            if(size[0] <= 0) {
                size[0] = metrics.widthPixels;
            }

            if(size[1] <= 0) {
                size[1] = metrics.heightPixels;
            }
        }
    }

    public Bitmap getCachedBitmap(String path) {
        return memoryCache.get(path);
    }

    public void cacheBitmap(String path, Bitmap bitmap) {
        // Keeps the first bitmap stored for a path and ignores nulls, which LruCache.put would
        // reject.
        if(getCachedBitmap(path) == null && bitmap != null) {
            memoryCache.put(path, bitmap);
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    private class ImageLoadTask implements Runnable {

        private String path;
        private ImageView imageView;
        private int orientation;
        private int reqWidth;
        private int reqHeight;

        private ImageLoadListener listener;

        ImageLoadTask(ImageView imageView, String path, int orientation, int reqWidth, int reqHeight, ImageLoadListener listener) {
            this.path = path;
            this.imageView = imageView;
            this.orientation = orientation;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.listener = listener;
        }

        /**
         * Leaves orientation at 0, so images built this way are never rotated; VideoLoadTask uses
         * this constructor.
         */
        ImageLoadTask(ImageView imageView, String path, int reqWidth, int reqHeight, ImageLoadListener listener) {
            this.path = path;
            this.imageView = imageView;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.listener = listener;
        }

        @Override
        public void run() {
            if(TextUtils.isEmpty(path)) {
                Log.e("Album", "The image path is null");
            } else {
                Bitmap bitmap;

                // A zero for either side means the caller gave no size, so the view's own target
                // size is used.
                if(reqHeight == 0 || reqWidth == 0) {
                    int[] size = new int[2];

                    getTargetSize(imageView, size);

                    bitmap = decodeSampledBitmap(path, orientation, size[0], size[1]);
                } else {
                    bitmap = decodeSampledBitmap(path, orientation, reqWidth, reqHeight);
                }

                // The bitmap is cached before posting, so it is reused even when this view has
                // since been rebound and the setter drops the result.
                cacheBitmap(path, bitmap);

                ImageSetter setter = new ImageSetter();
                setter.bitmap = bitmap;
                setter.imageView = imageView;
                setter.path = path;
                setter.listener = listener;

                mainHandler.post(setter);
            }
        }
    }

    /**
     * Replaces the file decode with a micro-kind thumbnail taken from the video, without
     * consulting the requested size or orientation.
     */
    private class VideoLoadTask extends ImageLoadTask {

        private String path;
        private ImageView imageView;
        private ImageLoadListener listener;

        VideoLoadTask(ImageView imageView, String path, int reqWidth, int reqHeight,
                      ImageLoadListener listener) {
            super(imageView, path, reqWidth, reqHeight, listener);
            this.path = path;
            this.imageView = imageView;
            this.listener = listener;
        }

        @Override
        public void run() {
            if(TextUtils.isEmpty(path)) {
                Log.e("Album", "The image path is null");
            } else {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                        Thumbnails.MICRO_KIND);

                cacheBitmap(path, bitmap);

                ImageSetter setter = new ImageSetter();
                setter.bitmap = bitmap;
                setter.imageView = imageView;
                setter.path = path;
                setter.listener = listener;

                mainHandler.post(setter);
            }
        }
    }

    private class ImageSetter implements Runnable {

        Bitmap bitmap;
        ImageView imageView;
        String path;
        ImageLoadListener listener;

        @Override
        public void run() {
            // path is non-null here, because a cache hit needs a path and tasks with empty paths
            // post nothing. A mismatch means the view was rebound, so the stale result is dropped.
            if(path.equals(imageView.getTag())) {
                if(bitmap == null) {
                    imageView.setImageDrawable(placeholder);
                } else if(listener == null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    listener.onImageLoaded(bitmap, imageView, path);
                }
            }
        }
    }
}
