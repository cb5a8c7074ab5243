/*
 * Adds a 100 px bitmap sticker to a 600 by 600 StickerContainerView, drags it while the view holds
 * a 2x zoom matrix, then taps the frame's upper-left corner to delete it. Sticker rects stay in
 * unzoomed coordinates, so touches are mapped back through the zoom before they move or hit
 * anything.
 */
package com.lantavel.colorcam.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerContainerViewTest {

    /**
     * Builds a single-pointer event whose down time equals its event time, with meta state 0. It
     * goes through dispatchTouchEvent so the view's own touch routing handles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragMovesTheStickerInTheUnzoomedFrameAndTheCornerDeletesIt() {
        StickerContainerView view = new StickerContainerView(RuntimeEnvironment.getApplication());
        view.setEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
        view.addSticker(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), "heart", "/s/heart.png", 255);
        // The asserts pin the starting rect: it is centred at x 300 and 200 wide, so it spans x
        // 200 to 400.
        RectF start = view.getStickerInfoList().get(0).getRect();
        assertEquals(300f, start.centerX(), 0.5f);
        assertEquals(200f, start.width(), 0.5f);

        // The image below is zoomed 2x about the top-left corner: a 100 px drag moves 50 px.
        Matrix zoom = new Matrix();
        zoom.setScale(2f, 2f);
        view.updateMatrix(zoom);
        // Screen (600, 600) maps to (300, 300) in the unzoomed frame, the sticker's centre. Moving
        // to 700 adds 50 unzoomed px, taking the centre from 300 to 350.
        touch(view, MotionEvent.ACTION_DOWN, 600, 600);
        touch(view, MotionEvent.ACTION_MOVE, 700, 600);
        touch(view, MotionEvent.ACTION_UP, 700, 600);
        assertEquals(350f, view.getStickerInfoList().get(0).getRect().centerX(), 0.5f);

        // Upper-left corner of the frame (on screen): (250 * 2, 200 * 2).
        touch(view, MotionEvent.ACTION_DOWN, 500, 400);
        // A down on the corner alone deletes the sticker, with no move or up after it. Both the
        // count and the list are checked so neither can lag the other.
        assertEquals(0, view.getStickerCount());
        assertFalse(view.getStickerInfoList().iterator().hasNext());
    }
}
