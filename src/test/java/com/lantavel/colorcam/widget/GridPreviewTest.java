/*
 * Renders a GridPreview into a 300 by 300 bitmap with the grid on or off, then samples pixels.
 * With the grid on, points on the lines at one and two thirds of each side are painted, and a
 * point between lines stays fully transparent. With the grid off, the same line point stays
 * transparent.
 */
package com.lantavel.colorcam.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridPreviewTest {

    /**
     * The view is measured and laid out at exactly 300 px before drawing so it has a size to
     * split. The new bitmap starts all zero, so any drawn pixel reads non-zero.
     */
    private static Bitmap draw(boolean gridOn) {
        GridPreview grid = new GridPreview(RuntimeEnvironment.getApplication(), null);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        grid.setGridOn(gridOn);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void gridLinesSplitThePreviewInThirdsOnlyWhenOn() {
        Bitmap on = draw(true);
        // 100 and 200 are 300/3 and 2*300/3: x 100 hits a vertical line here, and y 100 hits a
        // horizontal line two checks below.
        assertNotEquals(0, on.getPixel(100, 50));
        assertNotEquals(0, on.getPixel(200, 250));
        assertNotEquals(0, on.getPixel(50, 100));
        assertEquals(0, on.getPixel(50, 50));
        assertEquals(0, draw(false).getPixel(100, 50));
    }
}
