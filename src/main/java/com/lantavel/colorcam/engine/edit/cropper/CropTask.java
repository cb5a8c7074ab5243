/*
 * Does the photo loading on a worker thread and reports back on the main thread. doInBackground
 * runs load on the uri's path and wraps either the bitmap or the exception in a CropTaskResult.
 * onPostExecute then passes the result to the listener. Both decode passes and the rotation happen
 * inside load, in that order.
 */
package com.lantavel.colorcam.engine.edit.cropper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a photo file for the editor in the background: decoded at most about twice the screen's
 * longer side and turned upright from its EXIF orientation.
 */
public class CropTask extends AsyncTask<Void, Void, CropTask.CropTaskResult> {

    public interface CropTaskListener {
        void onCropComplete(CropTaskResult content);
    }

    public static class CropTaskResult {
        public final Bitmap bitmap;
        public final Exception error;

        CropTaskResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }
    }

    private final CropTaskListener listener;
    private final Uri uri;

    public CropTask(CropTaskListener listener, Uri uri) {
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    protected CropTaskResult doInBackground(Void... params) {
        try {
            // Only the path part of the uri is read. Any exception, runtime ones included, becomes
            // an error result instead of escaping the worker thread.
            return new CropTaskResult(load(uri.getPath()), null);
        } catch (Exception e) {
            return new CropTaskResult(null, e);
        }
    }

    @Override
    protected void onPostExecute(CropTaskResult result) {
        // A photo that could not be read is not handed on.
        if (listener != null && result.bitmap != null) {
            listener.onCropComplete(result);
        }
    }

    static Bitmap load(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass decodes nothing but the dimensions. Zero or negative sizes mean the file
        // is not a decodable image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode " + path);
        }
        int screen = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        // The 1024 floor keeps small screens from forcing heavy downsampling. A 1080x1920 screen
        // gives 3840.
        int maxSize = Math.max(1024, screen * 2);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longer side divided by it fits. For a 4000-pixel side
        // and a limit of 3840, 4000/1 is too big, so it tries 2, and 2000 fits.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        int degrees = 0;
        try {
            // Mirrored orientations and a missing tag fall through and leave degrees at 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // Unreadable EXIF data keeps the decoded bitmap as it is instead of failing the load.
            degrees = 0;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The rotated copy swaps width and height for 90 and 270 degrees.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
