/*
 * Shows a template's thumbnail in a CollageTemplateView and renders missing PNGs on a pool of five
 * worker threads. The view's tag holds the path it currently wants, so a render that finishes
 * after the view was rebound to another template is not applied. Results are applied on the main
 * thread, and the view is held weakly so a pending task doesn't keep it alive.
 */
package com.lantavel.colorcam.collage.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lantavel.colorcam.collage.model.Template;
import com.lantavel.colorcam.collage.widget.CollageTemplateView;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {

    /**
     * The singleton is created lazily with double-checked locking, using ImageLoader.class as the
     * monitor; volatile makes the constructed instance visible to other threads.
     */
    private static volatile ThumbnailLoader instance;
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ThumbnailLoader();
                }
            }
        }
        return instance;
    }

    private ThumbnailLoader() {

    }

    public void loadThumbnail(Template template, CollageTemplateView templateView) {
        String filePath = template.getThumbnailPath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        // The tag is set before either branch, so the most recent call defines which thumbnail the
        // view accepts.
        templateView.setTag(filePath);

        File file = new File(filePath);
        if (file.exists()) {
            templateView.setImagePath(filePath);
        } else {
            // Clears any previous image while rendering, so a reused view doesn't show another
            // template's thumbnail meanwhile.
            templateView.setImageDrawable(null);

            ThumbnailTask task = new ThumbnailTask(template, templateView);
            executor.execute(task);
        }
    }

    private class ThumbnailTask implements Runnable {

        private Template template;
        private Reference<CollageTemplateView> viewRef;

        ThumbnailTask(Template template, CollageTemplateView templateView) {
            this.template = template;
            this.viewRef = new WeakReference<>(templateView);
        }

        @Override
        public void run() {
            TemplateRenderer.renderThumbnail(template);
            new Handler(Looper.getMainLooper()).post(() -> {
                CollageTemplateView view = viewRef.get();
                if (view != null) {
                    String filePath = template.getThumbnailPath();
                    File file = new File(filePath);
                    // The image is applied only if the view still wants this path and the file
                    // exists; a failed render deletes or never writes the file.
                    if (filePath.equals(view.getTag()) && file.exists()) {
                        view.setImagePath(filePath);
                    }
                }
            });
        }
    }
}
