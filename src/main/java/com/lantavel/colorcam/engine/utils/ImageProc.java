package com.lantavel.colorcam.engine.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Freckle and spot removal: the pixels of a disc are rebuilt from the ring around it.
 */
public class ImageProc {

    /**
     * Fills the disc at center (bitmap pixels) with radius from the pixels around it in src and
     * writes it into dst (src and dst may be the same bitmap). Each pixel inside is a
     * distance-weighted mix of the four points where its row and column leave the disc; a soft
     * edge blends the fill into the original.
     */
    public static void inpaint(Bitmap src, Bitmap dst, PointF center, float radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int r = (int) Math.ceil(radius);
        if (r <= 0) {
            return;
        }
        int left = Math.max(0, (int) Math.floor(center.x - r - 2));
        int top = Math.max(0, (int) Math.floor(center.y - r - 2));
        int right = Math.min(w - 1, (int) Math.ceil(center.x + r + 2));
        int bottom = Math.min(h - 1, (int) Math.ceil(center.y + r + 2));
        if (left > right || top > bottom) {
            return;
        }
        int rw = right - left + 1;
        int rh = bottom - top + 1;
        int[] in = new int[rw * rh];
        src.getPixels(in, 0, rw, left, top, rw, rh);
        int[] out = in.clone();
        float r2 = radius * radius;
        for (int y = top; y <= bottom; y++) {
            float dy = y - center.y;
            if (dy * dy >= r2) {
                continue;
            }
            float half = (float) Math.sqrt(r2 - dy * dy);
            int xlRaw = (int) Math.floor(center.x - half) - 1;
            int xrRaw = (int) Math.ceil(center.x + half) + 1;
            int xl = clamp(xlRaw, left, right);
            int xr = clamp(xrRaw, left, right);
            for (int x = left; x <= right; x++) {
                float dx = x - center.x;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) {
                    continue;
                }
                float halfV = (float) Math.sqrt(r2 - dx * dx);
                int ytRaw = (int) Math.floor(center.y - halfV) - 1;
                int ybRaw = (int) Math.ceil(center.y + halfV) + 1;
                int yt = clamp(ytRaw, top, bottom);
                int yb = clamp(ybRaw, top, bottom);
                int[] samples = {
                        in[(y - top) * rw + (xl - left)], in[(y - top) * rw + (xr - left)],
                        in[(yt - top) * rw + (x - left)], in[(yb - top) * rw + (x - left)]};
                // Points outside the bitmap give no sample.
                float[] weights = {
                        xlRaw == xl ? 1f / Math.max(1f, x - xl) : 0f, xrRaw == xr ? 1f / Math.max(1f, xr - x) : 0f,
                        ytRaw == yt ? 1f / Math.max(1f, y - yt) : 0f, ybRaw == yb ? 1f / Math.max(1f, yb - y) : 0f};
                float sum = 0f, cr = 0f, cg = 0f, cb = 0f;
                for (int k = 0; k < 4; k++) {
                    int c = samples[k];
                    sum += weights[k];
                    cr += ((c >> 16) & 0xff) * weights[k];
                    cg += ((c >> 8) & 0xff) * weights[k];
                    cb += (c & 0xff) * weights[k];
                }
                int idx = (y - top) * rw + (x - left);
                int orig = in[idx];
                if (sum == 0f) {
                    continue;
                }
                // The outer fifth of the disc fades from the fill to the original.
                float t = (float) Math.sqrt(d2) / radius;
                float k = t < 0.8f ? 1f : (1f - t) / 0.2f;
                int nr = Math.round(((orig >> 16) & 0xff) * (1 - k) + cr / sum * k);
                int ng = Math.round(((orig >> 8) & 0xff) * (1 - k) + cg / sum * k);
                int nb = Math.round((orig & 0xff) * (1 - k) + cb / sum * k);
                out[idx] = (orig & 0xff000000) | (nr << 16) | (ng << 8) | nb;
            }
        }
        dst.setPixels(out, 0, rw, left, top, rw, rh);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
