/*
 * Tests of ColorSDK's smoothing and whitening on a small synthetic bitmap, with a skin-toned left
 * half and a blue right half that both carry checkerboard noise. The SDK is used in the order
 * setSourceImage, process, a level setter, getResultImage, and finally release. Smoothing must at
 * least halve the red spread on skin and leave the blue half unchanged, whitening must raise green
 * on skin, and the lowest whiten level must leave the sampled pixels unchanged.
 */
package com.lantavel.colorcam.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSDKTest {

    /** Left half skin tone with a noisy pattern, right half blue with the same noise. */
    private static Bitmap face() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // A checkerboard of plus or minus 12: (0,0) gets +12 and (1,0) gets −12, so on the
                // skin half red alternates between 212 and 188, a spread of 24.
                int noise = ((x + y) % 2 == 0) ? 12 : -12;
                // On the blue half only the blue channel carries the noise; its red stays at 30.
                bitmap.setPixel(x, y, x < 20 ? Color.rgb(200 + noise, 150 + noise, 120 + noise) : Color.rgb(30, 60, 200 + noise));
            }
        }
        return bitmap;
    }

    /**
     * Red max minus red min over rows 5 to 14 and columns x0 to x1−1; for the source's columns 3
     * to 16 this is 212 − 188 = 24.
     */
    private static int spread(Bitmap bitmap, int x0, int x1) {
        int min = 255, max = 0;
        for (int y = 5; y < 15; y++) {
            for (int x = x0; x < x1; x++) {
                int r = Color.red(bitmap.getPixel(x, y));
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
        }
        return max - min;
    }

    @Test
    public void smoothingEvensOutSkinOnlyAndWhiteningBrightens() {
        ColorSDK sdk = ColorSDK.getInstance();
        final int[] completed = {0};
        // Counts listener calls; the two level changes below must give exactly 2.
        sdk.setListener(() -> completed[0]++);
        Bitmap source = face();
        sdk.setSourceImage(source, false);
        sdk.process();

        sdk.setSmoothLevel(10f);
        Bitmap smooth = sdk.getResultImage();
        // With a source spread of 24, the smoothed skin must come in under 12.
        assertTrue(spread(smooth, 3, 17) < spread(source, 3, 17) / 2);
        // The blue half is no skin and keeps its pattern.
        assertEquals(source.getPixel(30, 10), smooth.getPixel(30, 10));

        sdk.setWhitenLevel(6f);
        Bitmap white = sdk.getResultImage();
        // Whitening must lift green at (10, 10) by more than 10 over the smoothed image.
        assertTrue(Color.green(white.getPixel(10, 10)) > Color.green(smooth.getPixel(10, 10)) + 10);
        assertEquals(2, completed[0]);
        sdk.release();
    }

    @Test
    public void lowestLevelsLeaveThePhotoAsItIs() {
        ColorSDK sdk = ColorSDK.getInstance();
        Bitmap source = face();
        sdk.setSourceImage(source, false);
        sdk.process();
        sdk.setWhitenLevel(1f);
        Bitmap result = sdk.getResultImage();
        // Samples x = 0, 7, 14, 21, 28 and 35 on row 9, covering both the skin half and the blue
        // half.
        for (int x = 0; x < 40; x += 7) {
            assertEquals(source.getPixel(x, 9), result.getPixel(x, 9));
        }
        sdk.release();
    }
}
