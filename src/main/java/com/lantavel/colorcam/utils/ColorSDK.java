/*
 * Holds one source bitmap in a process-wide singleton and makes a whitened and smoothed copy of
 * it. setSourceImage stores the bitmap and drops the data derived from the old one. process must
 * run next to fill the pixels, skin weights and blurred copy, since render does nothing until
 * pixels exist. Each level setter stores its level and renders a new result under the instance
 * lock, then notifies the listener outside the lock, posting to the main thread when called from
 * another thread. release clears the bitmaps, the arrays, the listener and both levels.
 */
package com.lantavel.colorcam.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Skin whitening and smoothing on a bitmap's pixels. setSourceImage and process prepare the
 * source (skin weights and a blurred copy); each level change renders the result again and
 * reports it to the listener on the main thread.
 */
public class ColorSDK {

    public interface ColorSdkListener {
        void onComplete();
    }

    /**
     * Created lazily; getInstance is a synchronized static method, so concurrent first calls still
     * get one instance.
     */
    private static ColorSDK instance;

    public static synchronized ColorSDK getInstance() {
        if (instance == null) {
            instance = new ColorSDK();
        }
        return instance;
    }

    private ColorSdkListener listener;
    private Bitmap source;
    private Bitmap result;
    private int width;
    private int height;
    private int[] pixels;
    private int[] blurred;
    private float[] skin;
    /** 1 leaves the skin tone as it is, 6 is the strongest whitening. */
    private float whitenLevel = 1f;
    /** 0 leaves the skin as it is, 10 is the strongest smoothing. */
    private float smoothLevel = 0f;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setListener(ColorSdkListener listener) {
        this.listener = listener;
    }

    /** The levels stay until release(). */
    public synchronized void setSourceImage(Bitmap bitmap, boolean recycleOld) {
        // Recycles only an old bitmap that differs from the new one and is not yet recycled, so
        // passing the same bitmap again keeps it usable.
        if (recycleOld && source != null && source != bitmap && !source.isRecycled()) {
            source.recycle();
        }
        source = bitmap;
        // The derived arrays belong to the previous source; result stays null until process runs.
        pixels = null;
        blurred = null;
        skin = null;
        result = null;
    }

    /**
     * Reads the source pixels, finds the skin and blurs a copy. The result starts equal to the
     * source.
     */
    public synchronized void process() {
        if (source == null) {
            return;
        }
        width = source.getWidth();
        height = source.getHeight();
        // One packed ARGB int per pixel, read row by row.
        pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        skin = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            skin[i] = skinWeight(pixels[i]);
        }
        // The blur radius is about 1% of the shorter side, at least 1: 1000x800 gives 8, and 50x50
        // gives 1.
        int radius = Math.max(1, Math.min(width, height) / 100);
        blurred = boxBlur(pixels, width, height, radius);
        // With neutral levels the result is a mutable ARGB_8888 copy of the source.
        result = source.copy(Bitmap.Config.ARGB_8888, true);
        // A level set before the source was ready applies now.
        if (whitenLevel != 1f || smoothLevel != 0f) {
            // A level set before process found no pixels, so render skipped it; it is applied
            // here.
            render();
            notifyComplete();
        }
    }

    public synchronized Bitmap getResultImage() {
        return result;
    }

    public synchronized void release() {
        source = null;
        result = null;
        pixels = null;
        blurred = null;
        skin = null;
        listener = null;
        whitenLevel = 1f;
        smoothLevel = 0f;
    }

    public void setWhitenLevel(float level) {
        synchronized (this) {
            whitenLevel = level;
            // render always starts from the original pixels, so the two levels combine rather than
            // stack on earlier results.
            render();
        }
        // Called after the lock is released, so the listener runs without holding the monitor.
        notifyComplete();
    }

    public void setSmoothLevel(float level) {
        synchronized (this) {
            smoothLevel = level;
            render();
        }
        notifyComplete();
    }

    private void notifyComplete() {
        // The listener is read once, so a release between the check and the call cannot clear it
        // under us.
        final ColorSdkListener l = listener;
        if (l == null || result == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            l.onComplete();
        } else {
            mainHandler.post(l::onComplete);
        }
    }

    private void render() {
        if (pixels == null) {
            return;
        }
        // smoothLevel 5 gives 0.5; whitenLevel 1 gives 0, 3.5 gives 0.5 and 6 gives 1; values
        // outside the range are clamped.
        float smooth = Math.max(0f, Math.min(1f, smoothLevel / 10f));
        float whiten = Math.max(0f, Math.min(1f, (whitenLevel - 1f) / 5f));
        // Whitening lifts the tones along a log curve: beta 1 + 4 * whiten.
        float beta = 1f + 4f * whiten;
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            // The curve maps 0 to 0 and 255 to 255 and lifts the middle tones: with beta 5, 128
            // becomes about 174. whiten 0 uses the identity, because beta 1 would divide by log(1)
            // = 0.
            lut[v] = whiten <= 0f ? v
                    : clamp((int) Math.round(Math.log(v / 255.0 * (beta - 1) + 1) / Math.log(beta) * 255));
        }
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // The unsigned shift keeps alpha in 0..255.
            int a = c >>> 24;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            float s = skin[i];
            // Smoothing only touches pixels with some skin weight, and only when the level is
            // above 0.
            if (smooth > 0f && s > 0f) {
                int bc = blurred[i];
                int br = (bc >> 16) & 0xff;
                int bg = (bc >> 8) & 0xff;
                int bb = bc & 0xff;
                // Strong edges (large difference to the blur) keep more of their detail.
                int diff = Math.abs(br - r) + Math.abs(bg - g) + Math.abs(bb - b);
                // A difference of 0 gives edge 1 (full blend), 60 gives 0.5, and 120 or more gives
                // 0 (detail kept).
                float edge = Math.max(0f, 1f - diff / 120f);
                float k = smooth * s * edge;
                r = Math.round(r + (br - r) * k);
                g = Math.round(g + (bg - g) * k);
                b = Math.round(b + (bb - b) * k);
            }
            if (whiten > 0f) {
                // Non-skin pixels (s = 0) get half the whitening, full skin (s = 1) gets all of
                // it.
                float k = 0.5f + 0.5f * s;
                r = Math.round(r + (lut[r] - r) * k);
                g = Math.round(g + (lut[g] - g) * k);
                b = Math.round(b + (lut[b] - b) * k);
            }
            // The channels are clamped to 0..255 before packing, and the source alpha is kept.
            out[i] = (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
        // Each render replaces result with a new bitmap.
        result = bitmap;
    }

    /** Skin likelihood from the pixel's chroma (YCbCr skin range), 0..1. */
    static float skinWeight(int c) {
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        // Full-range BT.601 conversion of RGB to the Cb and Cr chroma values.
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        // The skin ranges are Cb 77..127 and Cr 133..173.
        float dcb = distanceOutside(cb, 77, 127);
        float dcr = distanceOutside(cr, 133, 173);
        float d = dcb + dcr;
        // Inside both ranges the weight is 1 and it falls linearly to 0 at a combined distance of
        // 10: Cr 178 with Cb in range gives 0.5.
        return d >= 10f ? 0f : 1f - d / 10f;
    }

    private static float distanceOutside(float v, float min, float max) {
        return v < min ? min - v : (v > max ? v - max : 0f);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Box blur of the colour channels with a summed-area table. */
    private static int[] boxBlur(int[] src, int w, int h, int radius) {
        // One table per channel, with an extra zero row and column, so lookups at x0 = 0 or y0 = 0
        // need no special case; long sums cannot overflow on large images.
        long[][] sums = new long[3][(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long[] row = new long[3];
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                row[0] += (c >> 16) & 0xff;
                row[1] += (c >> 8) & 0xff;
                row[2] += c & 0xff;
                int idx = (y + 1) * (w + 1) + x + 1;
                for (int k = 0; k < 3; k++) {
                    // Each entry is the entry above plus the running row sum, which gives the sum
                    // of the rectangle from the origin to this pixel.
                    sums[k][idx] = sums[k][idx - (w + 1)] + row[k];
                }
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The window is clipped at the borders, so the area shrinks there and the mean stays
            // correct: radius 1 at a corner covers 2x2 = 4 pixels.
            int y0 = Math.max(0, y - radius);
            int y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius);
                int x1 = Math.min(w, x + radius + 1);
                int area = (x1 - x0) * (y1 - y0);
                int[] ch = new int[3];
                for (int k = 0; k < 3; k++) {
                    // Inclusion-exclusion over four table corners gives the window's sum in
                    // constant time.
                    long s = sums[k][y1 * (w + 1) + x1] - sums[k][y0 * (w + 1) + x1]
                            - sums[k][y1 * (w + 1) + x0] + sums[k][y0 * (w + 1) + x0];
                    ch[k] = (int) (s / area);
                }
                // The source alpha is carried over unchanged.
                out[y * w + x] = (src[y * w + x] & 0xff000000) | (ch[0] << 16) | (ch[1] << 8) | ch[2];
            }
        }
        return out;
    }
}
