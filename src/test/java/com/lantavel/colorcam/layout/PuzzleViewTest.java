/*
 * Checks PuzzleView collages built from loaded templates: each piece's photo still fills its
 * polygon after a flip and a turn, and a tap selects the piece whose polygon, not merely whose
 * bounding box, holds the point. loadTemplates runs TemplateLoader and pumps the main looper until
 * its callback fires. newView wraps a template's shapes in a PolygonLayout inside a 200 x 200
 * view; addPiece then fills the pieces in order, and createBitmap renders the collage the tests
 * check. setUp sets AppContext.context before any templates load.
 */
package com.lantavel.colorcam.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lantavel.colorcam.collage.logic.TemplateLoader;
import com.lantavel.colorcam.collage.model.Template;
import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleViewTest {

    /**
     * Side of the square view; template fractions scale to it, so 0.55 becomes 110.
     */
    private static final int SIZE = 200;

    @Before
    public void setUp() {
        // This class names no application in @Config, so AppContext.context is set by hand before
        // each test.
        AppContext.context = RuntimeEnvironment.getApplication();
    }

    static List<Template> loadTemplates(int photoCount) throws InterruptedException {
        final List<Template> loaded = new ArrayList<>();
        // A one-element array lets the callback lambda mark completion, since a plain local would
        // have to stay effectively final.
        final boolean[] done = new boolean[1];
        new TemplateLoader().loadTemplates(photoCount, templates -> {
            loaded.addAll(templates);
            done[0] = true;
        });
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds, in case
        // the loader delivers its result on the main thread.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("templates loaded", done[0]);
        return loaded;
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A wide photo (100 x 50): top half blue, bottom half yellow. */
    static Bitmap wideTwoTone() {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A yellow ground with the top 25 rows painted blue, so a vertical flip swaps the two
        // halves.
        bitmap.eraseColor(Color.YELLOW);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(0, 0, 100, 25, paint);
        return bitmap;
    }

    private static PuzzleView newView(Template template) {
        PuzzleView view = new PuzzleView(RuntimeEnvironment.getApplication());
        view.setPuzzleLayout(new PolygonLayout(template.shapes));
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        return view;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void flippedAndTurnedPieceStillCoversItsShape() throws Exception {
        // layout_p2_002: two 200 x 100 pieces, one above the other.
        PuzzleView view = newView(loadTemplates(2).get(1));
        // The square red photo goes to the top piece and the two-tone one to the bottom piece.
        view.addPiece(solid(Color.RED));
        view.addPiece(wideTwoTone());
        Bitmap collage = view.createBitmap();
        assertEquals(Color.RED, collage.getPixel(100, 50));
        // The 100 x 50 photo fills the 200 x 100 bottom piece at twice its size, so blue covers
        // rows 100 to 149 and yellow rows 150 to 199.
        assertEquals(Color.BLUE, collage.getPixel(100, 120));
        assertEquals(Color.YELLOW, collage.getPixel(100, 180));

        // Tapping the bottom piece selects it, so the flip and the turn below act on it.
        tap(view, 100, 150);
        view.flipPiece();
        collage = view.createBitmap();
        // After the flip the photo is upside down, with yellow now on top.
        assertEquals(Color.YELLOW, collage.getPixel(100, 120));
        assertEquals(Color.BLUE, collage.getPixel(100, 180));

        // Turned upright the photo is 100 wide, so it must grow to fill the 200-wide piece.
        view.rotatePiece(90f);
        collage = view.createBitmap();
        // Points 3 pixels in from each corner of the bottom piece (x 0 to 199, y 100 to 199). Each
        // must show a photo colour, which proves the turned photo still covers the whole piece.
        int[][] corners = {{3, 103}, {196, 103}, {3, 196}, {196, 196}};
        for (int[] p : corners) {
            int color = collage.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(color), color == Color.BLUE || color == Color.YELLOW);
        }
        // The top piece is untouched.
        assertEquals(Color.RED, collage.getPixel(100, 50));
    }

    @Test
    public void tapInsideTheBoundsOfOneSlantedPieceSelectsTheOtherPiece() throws Exception {
        // layout_p2_003: the split runs from x 0.6 at the top to x 0.4 at the bottom.
        Template slanted = loadTemplates(2).get(2);
        PuzzleView view = newView(slanted);
        view.addPiece(solid(Color.RED));
        view.addPiece(solid(Color.GREEN));

        final int[] selected = {-1};
        // Records the position reported by the latest selection; unselection is ignored.
        view.setOnPieceSelectedStatusChangeListener(new PuzzleView.OnPieceSelectedStatusChangeListener() {
            @Override
            public void onPieceSelected(ImageItem content, int pos) {
                selected[0] = pos;
            }

            @Override
            public void onPieceUnselected(ImageItem content, int pos) {
            }
        });
        // (0.55, 0.9) lies in the first piece's bounding box but right of the slanted split.
        tap(view, 110, 180);
        // Position 1, the green second piece, is selected, and green is what the collage shows at
        // that point.
        assertEquals(1, selected[0]);
        assertEquals(Color.GREEN, view.createBitmap().getPixel(110, 180));
        // (20, 180) lies left of the split near the bottom, inside the first piece.
        tap(view, 20, 180);
        assertEquals(0, selected[0]);
    }
}
