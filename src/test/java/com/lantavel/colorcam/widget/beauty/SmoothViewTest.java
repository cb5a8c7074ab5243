/*
 * Builds a 40 by 40 skin-tone photo with checkerboard noise, gives it to SmoothView and drags the
 * seek bar from its left edge to its right. The final image must have less than half the input's
 * red-channel spread, and the view must report an edit. The view prepares its working image on
 * another thread, so the test polls ColorSDK's result image before touching the slider.
 * handleThingsBeforeDismiss runs last with the produced bitmap.
 */
package com.lantavel.colorcam.widget.beauty;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.widget.CustomSeekBar;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothViewTest {

    /**
     * Returns max minus min of the red channel over the 20 by 20 block from (10, 10) to (29, 29),
     * clear of the border. For the input photo that is 215 - 195 = 20, so the smoothed image must
     * come out below 10.
     */
    private static int spread(Bitmap bitmap) {
        int min = 255, max = 0;
        for (int y = 10; y < 30; y++) {
            for (int x = 10; x < 30; x++) {
                int r = Color.red(bitmap.getPixel(x, y));
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
        }
        return max - min;
    }

    @Test
    public void releasingTheSliderAtTheTopSmoothsTheSkin() throws Exception {
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // Neighbouring pixels alternate between +10 and -10, so red alternates 215 and 195
                // around a mean of 205.
                int noise = ((x + y) % 2 == 0) ? 10 : -10;
                photo.setPixel(x, y, Color.rgb(205 + noise, 155 + noise, 125 + noise));
            }
        }
        SmoothView view = new SmoothView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        view.setInputImage(photo);
        // The editor prepares the photo on its own thread.
        long end = System.currentTimeMillis() + 5000;
        while (com.lantavel.colorcam.utils.ColorSDK.getInstance().getResultImage() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        CustomSeekBar seekBar = (CustomSeekBar) view.findViewById(R.id.seek_bar_beauty);
        long now = SystemClock.uptimeMillis();
        // onTouchEvent is called directly with a down at x 1 and an up at the full width, so the
        // thumb goes from one end to the other. The up event carries the final value.
        float y = seekBar.getHeight() / 2f;
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, seekBar.getWidth(), y, 0));

        Bitmap result = view.generateFinalImage();
        assertTrue(spread(result) < spread(photo) / 2);
        assertTrue(view.isEdited());
        view.handleThingsBeforeDismiss(result);
    }
}
