/*
 * Checks that a PaintImageView with no photo set ignores a touch. onTouchEvent returns false for
 * an ACTION_DOWN at (100, 100), and the view does not enter its drawing state.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PaintImageViewTest {

    @Test
    public void aTouchBeforeThePhotoIsSetPaintsNothing() {
        PaintImageView view = new PaintImageView(RuntimeEnvironment.getApplication());
        long now = SystemClock.uptimeMillis();

        // Returning false on a down also tells Android's dispatch that the view did not take the
        // gesture, so no move or up would follow.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        assertFalse(view.isDrawing());
    }
}
