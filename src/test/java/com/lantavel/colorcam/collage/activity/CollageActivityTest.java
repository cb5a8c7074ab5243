/*
 * Runs the gallery's collage mode end to end under Robolectric with native graphics, then reads
 * the rendered puzzle back pixel by pixel to check the result. Each test first stores solid-colour
 * PNGs in the camera album through FakeMediaStore. It then selects them in the AlbumActivity grid
 * and starts CollageActivity from the intent the album fires. setUp must run before addPhotos, and
 * addPhotos before openCollageMode, so that the grid has photos to show. Pieces fill in whatever
 * order their photos finish loading, so checks compare sets of colours or first find a piece by
 * its colour. waitFor advances the main looper while the loader threads run in real time, so
 * asynchronous loading can finish.
 */
package com.lantavel.colorcam.collage.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.SavePhotoActivity;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.fragment.MyAlbumFragment;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.FakeMediaStore;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.model.MediaItem;
import com.lantavel.colorcam.collage.logic.RatioProvider;
import com.lantavel.colorcam.layout.PuzzleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collage job from the gallery's collage mode: photos chosen in the grid, laid out, edited,
 * re-templated, re-ratioed and handed to the save screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    private Context context;
    /**
     * Set by startCollage to the intent the album started for a result, so a test can later hand
     * the collage's result back to the album.
     */
    private Intent collageIntent;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed before any album or loader code queries media, so every test starts from this
        // store.
        FakeMediaStore.install(context);
        DisplayUtils.init(context);
        // The loader is a process-wide singleton that an earlier test may already have set up, so
        // it is initialised only when it is not yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        // File names such as collage0.png repeat across tests with different colours, so a bitmap
        // cached by an earlier test could otherwise be drawn for a new photo with the same path.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** Runs the main looper and lets the loader threads work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock rather than the looper's clock, because loader threads
        // take real time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass advances the main looper's clock by 100 ms and runs what has come due, so
            // delayed posts also run; the one-second finish after saving needs about ten passes.
            // waitFor(() -> true) is used elsewhere as a single such pass.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives the background loader threads real time between looper passes.
            Thread.sleep(10);
        }
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless (the quality value is ignored for it), so every pixel decodes back to
        // exactly the colour that was drawn.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Left half green, right half blue. */
    private static Bitmap leftGreenRightBlue() {
        Bitmap bitmap = solid(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        // Covers columns 0 to 59 of the 120-wide bitmap, so the left half is green and the right
        // half stays blue.
        new Canvas(bitmap).drawRect(0, 0, 60, 120, paint);
        return bitmap;
    }

    /** Puts the photos in the camera album, newest first in the given order. */
    private void addPhotos(Bitmap... photos) throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < photos.length; i++) {
            // Photo i is dated i seconds before photo 0, so the argument order matches the
            // newest-first order of the grid.
            FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "collage" + i + ".png", png(photos[i]), now - i * 1000L);
        }
        MediaController controller = MediaController.getInstance();
        // The reload is asynchronous; the wait ends once the single camera folder has been listed
        // as an album.
        controller.reloadAlbums();
        waitFor(() -> controller.getAlbumCount() == 1);
    }

    private static AlbumActivity openCollageMode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
        intent.putExtra("intent_extra_album_compound_photo", true);
        intent.putExtra("intent_extra_album_from_key", "test");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // The grid is looked up again on each poll, because the fragment and its adapter only
        // appear after the activity's setup has run its posted work.
        waitFor(() -> photoGrid(album) != null && photoGrid(album).getAdapter() != null
                && photoGrid(album).getAdapter().getItemCount() > 1);
        return album;
    }

    private static RecyclerView photoGrid(AlbumActivity album) {
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyAlbumFragment && fragment.getView() != null) {
                RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
                // Fixed 320x800 measure and layout: without a layout the RecyclerView binds no
                // view holders, and findViewHolderForAdapterPosition returns null. This runs on
                // every call, so callers always get a laid-out grid.
                grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 320, 800);
                return grid;
            }
        }
        return null;
    }

    /** Taps the n-th photo cell of the camera album grid (header rows skipped). */
    private static void tapPhoto(AlbumActivity album, int n) throws Exception {
        RecyclerView grid = photoGrid(album);
        // Starts at -1 so that the first photo cell found brings the count to 0, matching n = 0.
        int seen = -1;
        for (int pos = 0; pos < grid.getAdapter().getItemCount(); pos++) {
            grid.scrollToPosition(pos);
            // One looper pass after scrolling lets the item at pos be bound before its holder is
            // looked up.
            waitFor(() -> true);
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pos);
            // Cells without the content image (header rows) fail the earlier checks, and because
            // of short-circuiting ++seen is never reached for them, so only photo cells are
            // counted.
            if (holder != null && holder.itemView.findViewById(R.id.iv_album_content_image) != null && ++seen == n) {
                holder.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no photo " + n);
    }

    private CollageActivity startCollage(AlbumActivity album, int photoCount) throws Exception {
        for (int i = 0; i < photoCount; i++) {
            tapPhoto(album, i);
        }
        // The selection has to reach the requested count before the collage can start; a refused
        // tap would fail here.
        assertEquals(photoCount, album.getSelectedPhotos().size());
        album.findViewById(R.id.start_collage_photo).performClick();
        // The album starts the collage for a result, so the intent is taken from the for-result
        // queue; the four-photo test later replies to it through collageIntent.
        Intent intent = shadowOf(album).getNextStartedActivityForResult().intent;
        collageIntent = intent;
        assertEquals(CollageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(photoCount, ((List<?>) intent.getSerializableExtra("intent_data_collage_photo")).size());

        // setup() runs create, start and resume, after which the template list and the photo loads
        // run asynchronously.
        CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        // Loaded when every template thumbnail is listed and no piece is left white.
        waitFor(() -> list(collage, R.id.template_recycler_view).getChildCount() > 0
                && !snapshot(collage).sameAs(blankOf(snapshot(collage)))
                && allPiecesFilled(collage, photoCount));
        return collage;
    }

    private static boolean allPiecesFilled(CollageActivity collage, int photoCount) {
        // A fresh render of the puzzle, so the probes see the pieces as they stand now.
        Bitmap bitmap = snapshot(collage);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The pieces of the first templates for 2 and 4 photos.
        int[][] probes = photoCount == 2 ? new int[][]{{w / 4, h / 2}, {3 * w / 4, h / 2}}
                : new int[][]{{w / 4, h / 4}, {3 * w / 4, h / 4}, {w / 4, 3 * h / 4}, {3 * w / 4, 3 * h / 4}};
        for (int[] p : probes) {
            // A probe that is still pure white means that piece's photo has not been drawn yet.
            if (bitmap.getPixel(p[0], p[1]) == Color.WHITE) {
                return false;
            }
        }
        return true;
    }

    /**
     * A white canvas of the same size, compared with sameAs in startCollage to tell whether
     * anything has been drawn at all.
     */
    private static Bitmap blankOf(Bitmap like) {
        Bitmap blank = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        return blank;
    }

    private static PuzzleView puzzle(Activity activity) {
        return (PuzzleView) activity.findViewById(R.id.puzzle_view);
    }

    private static Bitmap snapshot(Activity activity) {
        // Renders the puzzle view into a new bitmap on each call, so every snapshot shows the
        // current layout, edits and ratio.
        return puzzle(activity).createBitmap();
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private static void clickItem(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = list(activity, listId);
        list.scrollToPosition(position);
        // The holder only exists once the scrolled-to item has been laid out and bound.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // One looper pass lets the work posted by the click run before the caller checks the
        // result.
        waitFor(() -> true);
    }

    private static void tap(View view, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, dispatched straight to the view, so the
        // coordinates are in the view's own pixels; callers pass points measured on its snapshot.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** Saves and returns the bitmap the save screen was given. */
    private static Bitmap save(CollageActivity collage) throws Exception {
        collage.findViewById(R.id.save_btn).performClick();
        Intent saveIntent = shadowOf(collage).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), saveIntent.getComponent().getClassName());
        // The save screen is not launched for real, so the collage is read from the static field
        // it was handed rather than from any file.
        Bitmap saved = SavePhotoActivity.pendingBitmap;
        // One second later the collage returns to the gallery.
        waitFor(collage::isFinishing);
        // RESULT_OK is what lets the album clear its selection, as the four-photo test checks.
        assertEquals(Activity.RESULT_OK, shadowOf(collage).getResultCode());
        return saved;
    }

    /** The colours at the probe points, in any order: pieces fill in the order photos load. */
    private static Set<Integer> colorsAt(Bitmap bitmap, int[][] probes) {
        Set<Integer> colors = new HashSet<>();
        for (int[] p : probes) {
            // Duplicate colours collapse, so a set of size 4 shows four different colours under
            // four probes.
            colors.add(bitmap.getPixel(p[0], p[1]));
        }
        return colors;
    }

    @Test
    public void twoPhotosAreLaidOutEditedRetemplatedAndSaved() throws Exception {
        // A third, magenta photo is added but not selected, so that it can be picked later as the
        // replacement; it is stored as collage2.png.
        addPhotos(solid(Color.RED), leftGreenRightBlue(), solid(Color.MAGENTA));
        AlbumActivity album = openCollageMode();
        CollageActivity collage = startCollage(album, 2);

        // layout_p2_001: side by side, the red photo in one half and the two-tone one in the other.
        Bitmap collageBitmap = snapshot(collage);
        int w = collageBitmap.getWidth();
        int h = collageBitmap.getHeight();
        // The two halves may hold the photos in either order, so the test only requires red to
        // appear under one of the two probes.
        assertTrue(colorsAt(collageBitmap, new int[][]{{w / 4, h / 2}, {3 * w / 4, h / 2}}).contains(Color.RED));

        // Second template, layout_p2_002: one above the other; the two-tone piece shows green left
        // and blue right.
        clickItem(collage, R.id.template_recycler_view, 1);
        collageBitmap = snapshot(collage);
        // Finds which row holds the two-tone photo. If the pixel at (w/4, 3h/4) is green, that
        // photo is in the bottom row; otherwise it is in the top row. With h = 600 the two-tone
        // row is 450 or 150.
        int twoToneY = collageBitmap.getPixel(w / 4, 3 * h / 4) == Color.GREEN ? 3 * h / 4 : h / 4;
        // Mirrors the row across the middle, so 3h/4 gives h/4 and the other way round; with h =
        // 600, twoToneY 450 gives redY 150.
        int redY = h - twoToneY;
        assertEquals(Color.RED, collageBitmap.getPixel(w / 2, redY));
        assertEquals(Color.GREEN, collageBitmap.getPixel(w / 4, twoToneY));
        assertEquals(Color.BLUE, collageBitmap.getPixel(3 * w / 4, twoToneY));

        // Select the two-tone piece; the edit menu takes the panel's place. Mirror it.
        tap(puzzle(collage), w / 2f, twoToneY);
        assertEquals(View.VISIBLE, collage.findViewById(R.id.ll_edit_layout).getVisibility());
        // Item 3 of the edit list is the mirror action; the swapped colours below show a
        // left-right flip.
        clickItem(collage, R.id.edit_recycler_view, 3);
        collageBitmap = snapshot(collage);
        assertEquals(Color.BLUE, collageBitmap.getPixel(w / 4, twoToneY));
        assertEquals(Color.GREEN, collageBitmap.getPixel(3 * w / 4, twoToneY));

        // Replace it: the gallery is asked for one photo, and the chosen one fills the piece.
        clickItem(collage, R.id.edit_recycler_view, 0);
        Intent pick = shadowOf(collage).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("intent_extra_album_select_a_photo", false));
        // Builds the picked item by hand, pointing at the magenta file, instead of going through
        // the album's picker; receiveResult then delivers it to the collage's onActivityResult.
        MediaController.MediaItem info = new MediaController.MediaItem();
        info.id = 1000;
        info.path = new File(FakeMediaStore.cameraFolder(), "collage2.png").getPath();
        MediaItem magenta = new MediaItem(info);
        shadowOf(collage).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("key_current_selected_photo", (Serializable) magenta));
        // Loading the replacement is asynchronous, so the test polls until the piece's centre
        // turns magenta.
        waitFor(() -> snapshot(collage).getPixel(w / 2, twoToneY) == Color.MAGENTA);
        // The other piece must keep its red photo.
        assertEquals(Color.RED, snapshot(collage).getPixel(w / 2, redY));

        Bitmap saved = save(collage);
        // The same w and h are reused, so the saved bitmap is expected to match the snapshot's
        // size.
        assertEquals(Color.RED, saved.getPixel(w / 2, redY));
        assertEquals(Color.MAGENTA, saved.getPixel(w / 2, twoToneY));
    }

    @Test
    public void fourPhotosChangeRatioAndTemplateThenSaveBackToTheGallery() throws Exception {
        // Four distinct colours, so the set check after saving can show that each piece holds a
        // different photo.
        addPhotos(solid(Color.RED), solid(Color.GREEN), solid(Color.BLUE), solid(Color.YELLOW));
        AlbumActivity album = openCollageMode();
        CollageActivity collage = startCollage(album, 4);
        int side = snapshot(collage).getWidth();
        // The canvas starts square.
        assertEquals(side, snapshot(collage).getHeight());

        // Ratio 2:1 (fourth in the list): the canvas becomes half as high, and the choice is kept.
        collage.findViewById(R.id.rl_ratio_button).performClick();
        // One looper pass lets the ratio panel open before one of its items is clicked.
        waitFor(() -> true);
        clickItem(collage, R.id.ratio_recycler_view, 3);
        // Same width, half the height: with side = 600 the height becomes 300.
        waitFor(() -> snapshot(collage).getHeight() == side / 2);
        // The choice is stored under collage_latest_ratio in the default preferences and is also
        // what RatioProvider reports as selected.
        assertEquals("2:1", Preferences.getDefault().getString("collage_latest_ratio", null));
        assertEquals("2:1", RatioProvider.getSelectedRatio().label);

        // Back to the template list, then layout_p4_002: one wide piece over three.
        collage.findViewById(R.id.iv_ratio_collapse_button).performClick();
        // Lets the panel switch back before the template list is clicked.
        waitFor(() -> true);
        clickItem(collage, R.id.template_recycler_view, 1);

        Bitmap saved = save(collage);
        int w = saved.getWidth();
        int h = saved.getHeight();
        // The saved bitmap keeps the 2:1 height chosen before switching templates.
        assertEquals(side / 2, h);
        Set<Integer> photoColors = new HashSet<>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
        // One probe in the middle of the wide top piece at h/3, and three along the bottom row at
        // w/6, w/2 and 5w/6 at height 5h/6. All four colours must be found, in any order.
        assertEquals(photoColors, colorsAt(saved, new int[][]{{w / 2, h / 3}, {w / 6, 5 * h / 6}, {w / 2, 5 * h / 6}, {5 * w / 6, 5 * h / 6}}));

        // The gallery clears its selection once the collage is saved.
        shadowOf(album).receiveResult(collageIntent, Activity.RESULT_OK, null);
        assertEquals(0, album.getSelectedPhotos().size());
    }

    @Test
    public void aTenthPhotoIsRefused() throws Exception {
        List<Bitmap> photos = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Red levels 0, 20, up to 180 give ten distinct images.
            photos.add(solid(Color.rgb(20 * i, 0, 0)));
        }
        addPhotos(photos.toArray(new Bitmap[0]));
        AlbumActivity album = openCollageMode();
        for (int i = 0; i < 10; i++) {
            tapPhoto(album, i);
        }
        // Only nine of the ten taps are kept: the tenth is refused.
        assertEquals(9, album.getSelectedPhotos().size());
        // The refusal toast is the limit string formatted with 9.
        assertEquals(context.getString(R.string.collage_photos_beyond_limit, 9), ShadowToast.getTextOfLatestToast());
    }
}
