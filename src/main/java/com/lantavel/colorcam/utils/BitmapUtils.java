package com.lantavel.colorcam.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils {

    /**
     * Turns the bitmap clockwise by the given degrees. A bitmap of null or a turn of 0 comes back
     * unchanged; otherwise the source is recycled when a new bitmap was made.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The bitmap as a JPEG of quality 90.
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Decodes the JPEG at the first power-of-two reduction whose pixels (4 bytes each) fit in
     * maxBytes: 1280x960 with 50 KB gives 1/16 of each side, 80x60.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int maxBytes) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4 > maxBytes) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * A reduced copy of a stored photo (about 256 pixels on the short side), upright by its
     * stored orientation; null when the file cannot be read.
     */
    public static Bitmap getThumbnail(com.lantavel.colorcam.album.media.MediaController.MediaItem photo) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(photo.getPath(), options);
        int sampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= 256) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return rotate(android.graphics.BitmapFactory.decodeFile(photo.getPath(), options), photo.orientation);
    }

    /**
     * A bitmap that is turned step by step and handed out at the end.
     */
    public static class RotatableBitmap {
        private Bitmap bitmap;

        public RotatableBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Turns clockwise by the degrees; negative turns counter-clockwise. The bitmap given at
         * the start is left as it is (the camera still shows it).
         */
        public void rotate(int degrees) {
            if (degrees % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        public Bitmap toBitmap() {
            return bitmap;
        }
    }
}
