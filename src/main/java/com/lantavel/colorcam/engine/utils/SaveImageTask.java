/*
 * Saves a bitmap as a JPEG on a background thread and hands the outcome to a callback on the main
 * thread. The caller builds the task with a callback, calls setPayload, then executes it.
 * doInBackground picks an unused file name, encodes the bitmap, and registers the file with the
 * media store. On any failure it keeps the exception in error and returns null, and onPostExecute
 * uses that null path to choose onError over onSuccess.
 */
package com.lantavel.colorcam.engine.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.tormerio.app.framework.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a photo as JPEG into the camera album (DCIM/Camera), makes it known to the media store
 * and reports the file's path, or the error, on the main thread.
 */
public class SaveImageTask extends AsyncTask<Void, Void, String> {

    public interface SaveCallback {
        void onSuccess(String path);

        void onError(Exception e);
    }

    private static final int JPEG_QUALITY = 95;

    private final SaveCallback callback;
    /**
     * Must be set before execute, or doInBackground fails with "Nothing to save".
     */
    private Bitmap payload;
    /**
     * Written only on the failing path of doInBackground and read afterwards by onPostExecute.
     */
    private Exception error;

    public SaveImageTask(SaveCallback callback) {
        this.callback = callback;
    }

    public void setPayload(Bitmap bitmap) {
        payload = bitmap;
    }

    /** The camera album folder. */
    public static File getCameraAlbumDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (payload == null) {
                throw new IOException("Nothing to save");
            }
            File dir = getCameraAlbumDir();
            // The isDirectory check comes first because mkdirs returns false for a folder that
            // already exists, which would otherwise count as a failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // Names only resolve to the second, so two saves in one second share a name. The loop
            // then tries IMG_<stamp>_1.jpg, _2 and so on until it finds a free name.
            String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, name + ".jpg");
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, name + "_" + i + ".jpg");
            }
            try (OutputStream out = new FileOutputStream(file)) {
                if (!payload.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("Cannot encode the photo");
                }
            }
            addToMediaStore(AppContext.getContext(), file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, runtime ones included, is reported through onError rather than
            // escaping the worker thread.
            error = e;
            return null;
        }
    }

    private static void addToMediaStore(Context context, File file) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.SIZE, file.length());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            // The scan below still announces the file.
        }
        // Runs whether or not the insert above succeeded.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    @Override
    protected void onPostExecute(String path) {
        if (callback == null) {
            return;
        }
        if (path != null) {
            callback.onSuccess(path);
        } else {
            // error is non-null here, since a null path comes only from the catch block.
            callback.onError(error);
        }
    }
}
