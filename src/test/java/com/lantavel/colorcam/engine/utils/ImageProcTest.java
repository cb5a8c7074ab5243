/*
 * Checks ImageProc.inpaint, which repaints a disc of given centre and radius in the destination
 * bitmap from the source pixels around it. The first test passes one bitmap as both source and
 * destination. The second keeps them apart and puts the disc at a corner, where part of it falls
 * outside the bitmap.
 */
package com.lantavel.colorcam.engine.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcTest {

    @Test
    public void inpaintFillsTheSpotFromItsSurroundingsInPlace() {
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        // A 5 x 5 dark square, x and y from 23 to 27, lies inside the radius-5 disc around (25,
        // 25) on a light background.
        for (int y = 23; y <= 27; y++) {
            for (int x = 23; x <= 27; x++) {
                bitmap.setPixel(x, y, Color.rgb(60, 30, 20));
            }
        }
        ImageProc.inpaint(bitmap, bitmap, new PointF(25, 25), 5f);
        int center = bitmap.getPixel(25, 25);
        // Red and green within 2 of the background's 200 and 160 show the square was filled from
        // its surroundings.
        assertTrue(Math.abs(Color.red(center) - 200) <= 2);
        assertTrue(Math.abs(Color.green(center) - 160) <= 2);
        // Outside the disc nothing changes.
        assertEquals(Color.rgb(200, 160, 140), bitmap.getPixel(5, 5));
    }

    @Test
    public void aSpotAtTheEdgeIsFilledWithoutLeavingTheBitmap() {
        Bitmap src = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        src.setPixel(0, 0, Color.BLACK);
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
        ImageProc.inpaint(src, dst, new PointF(0, 0), 3f);
        // With separate bitmaps, the source keeps its black pixel while dst at (0, 0) turns near
        // white. So inpaint wrote into dst, and the part of the disc outside the bitmap caused no
        // failure.
        assertEquals(Color.BLACK, src.getPixel(0, 0));
        assertTrue(Color.red(dst.getPixel(0, 0)) > 200);
    }
}
