/*
 * Robolectric tests that drive EditPhotoActivity on a synthetic 300x200 photo, covering the
 * freckle editor, rotate and crop, stickers, filters, the back prompt, gallery loading and saving
 * through SavePhotoActivity. Each test starts from open(), which puts the photo in the static
 * EditPhotoActivity.pendingBitmap, builds the activity and lays it out at 720x1280. The test then
 * taps menus through tapMenu, confirms with tick_button or cancels with fork_button, and reads the
 * result from the CropImageView's origin bitmap or from SavePhotoActivity.pendingBitmap. Delayed
 * main-thread work only runs when idle() advances the paused main looper, so every step is
 * followed by an idle.
 */
package com.lantavel.colorcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.FakeMediaStore;
import com.lantavel.colorcam.engine.camera.module.ShadowGpuPreview;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.MenuItem2;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.SimpleMenuItem;
import com.lantavel.colorcam.engine.edit.cropper.CropImageView;
import com.lantavel.colorcam.engine.utils.SaveImageTask;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.widget.beauty.BaseImageEditView;
import com.lantavel.colorcam.widget.beauty.RemoveFreckleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor on a bitmap handed over like the camera's freeze frame: a CPU beauty editor,
 * rotate and crop, a sticker, and the save screen writing the photo into the camera album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = ShadowGpuPreview.class,
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {

    /**
     * Application context, reset in setUp before each test and used for resources, the cache dir
     * and intents.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // DisplayUtils is initialised before any activity is built, because open() relies on it
        // having been set up.
        DisplayUtils.init(context);
        // The ImageLoader singleton can already hold a configuration from an earlier test, so init
        // runs only when it has none.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /** 300 x 200 skin tone with a dark freckle at (150, 100). */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Skin tone with red 210; the freckle's red is 70, so the later check red > 180 tells a
        // filled patch from the freckle.
        bitmap.eraseColor(Color.rgb(210, 165, 140));
        // Bounds 97..103 and 147..153 give a 7x7 patch centred on (150, 100), the exact centre of
        // the 300x200 bitmap, so tapping the shown image's centre lands on it.
        for (int y = 97; y <= 103; y++) {
            for (int x = 147; x <= 153; x++) {
                bitmap.setPixel(x, y, Color.rgb(70, 40, 30));
            }
        }
        return bitmap;
    }

    private EditPhotoActivity open() {
        // The bitmap must be in the static field before buildActivity, since the activity takes
        // its photo from there when it is created.
        EditPhotoActivity.pendingBitmap = photo();
        ActivityController<EditPhotoActivity> controller = Robolectric.buildActivity(EditPhotoActivity.class).setup();
        EditPhotoActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at a fixed 720x1280 gives the views real sizes, and
        // idle(500) then runs the work posted during setup.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        idle(500);
        return activity;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due within
        // that span.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The save task writes on a pool thread and reports on the main looper. */
    private static void waitUntilShown(View view) {
        // The 20 s wall-clock limit keeps a save that never finishes from hanging the test; the
        // caller's later assertion then fails. Each pass moves the looper 1100 ms on, so delayed
        // posts from the pool thread's result can run.
        long end = System.currentTimeMillis() + 20000;
        while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idle(1100);
        }
    }

    /** Menu taps closer than 200 ms apart are dropped, so each one waits first. */
    private static void tapMenu(EditPhotoActivity activity, MenuItem2 item) {
        // The 300 ms wait before the tap is more than the 200 ms gap; the 300 ms after it lets the
        // menu's posted UI changes take effect. The clicked view is passed as null.
        idle(300);
        activity.onMenuItemClick(null, item);
        idle(300);
    }

    /** Turns the photo a quarter to the right from the rotate menu and applies it. */
    private static void rotateRight(EditPhotoActivity activity) {
        // The first tap opens the rotate submenu and the second rotates; tick_button applies it. A
        // right turn of 300x200 gives 200x300.
        tapMenu(activity, new MenuItem2("MENU_ROTATE", R.drawable.ic_rotate, R.string.photo_adjust_rotate));
        tapMenu(activity, new MenuItem2("MENU_ROTATE_RIGHT", R.drawable.ic_rotate_right, R.string.photo_rotate_right));
        activity.findViewById(R.id.tick_button).performClick();
        idle(500);
    }

    private static void layout(View view) {
        // Editors added after open() have not been laid out yet, so the whole tree is measured
        // again from its root at the same 720x1280.
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static CropImageView cropView(EditPhotoActivity activity) {
        // The view under the id gpu_image_view is a CropImageView, and its origin bitmap is taken
        // as the current edited photo.
        return (CropImageView) activity.findViewById(R.id.gpu_image_view);
    }

    private static <T extends View> T findChild(View view, Class<T> type) {
        // Depth-first pre-order search that checks the view itself before its children and returns
        // the first match, or null when the subtree has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findChild(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // Both events share one down time and the up comes 50 ms after the down. They go straight
        // to the view and bypass its parents.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void freckleRemovalAppliedFromTheBeautyMenuChangesThePhoto() {
        EditPhotoActivity activity = open();
        tapMenu(activity, new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));

        // The beauty editor is not looked up by id; it is found by type anywhere under root_view.
        RemoveFreckleView editor = findChild(activity.findViewById(R.id.root_view), RemoveFreckleView.class);
        assertNotNull(editor);
        layout(editor);
        // Tap the freckle where the editor shows it.
        RectF shown = editor.getZoomImageView().getImageRect(null);
        // The centre of the image rect in view coordinates maps to the bitmap's centre (150, 100)
        // whatever the scale, so this tap hits the freckle.
        tap(editor.getZoomImageView(), shown.left + shown.width() / 2f, shown.top + shown.height() / 2f);
        assertTrue(editor.isEdited());

        activity.findViewById(R.id.tick_button).performClick();
        idle(500);
        Bitmap result = cropView(activity).getOriginBitmap();
        // After applying, the patch centre has a red value above 180, far from the freckle's 70.
        // The pixel at (20, 20) must keep the exact skin colour, which shows the change stayed
        // local.
        assertTrue(Color.red(result.getPixel(150, 100)) > 180);
        assertEquals(Color.rgb(210, 165, 140), result.getPixel(20, 20));
        // Searching by the base class checks that no image editor of any kind is left in the tree
        // after applying.
        assertEquals(null, findChild(activity.findViewById(R.id.root_view), BaseImageEditView.class));
    }

    @Test
    public void thePhotoAndActionBarComeBackAfterAFreckleRemovalIsApplied() {
        EditPhotoActivity activity = open();
        tapMenu(activity, new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));
        // The editor is applied without any tap, so these checks cover restoring the photo, the
        // action bar offset and the main menus, not the edit itself.
        activity.findViewById(R.id.tick_button).performClick();
        idle(500);
        assertEquals(View.VISIBLE, cropView(activity).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.actionbar).getTranslationY(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menus_layout).getVisibility());
    }

    @Test
    public void aTwoFingerPinchOnTheFreckleEditorRemovesNothing() {
        EditPhotoActivity activity = open();
        tapMenu(activity, new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));
        RemoveFreckleView editor = findChild(activity.findViewById(R.id.root_view), RemoveFreckleView.class);
        layout(editor);
        View zoom = editor.getZoomImageView();
        RectF shown = editor.getZoomImageView().getImageRect(null);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0 and the second gets id 1.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = shown.centerX() - 40; at[1].x = shown.centerX() + 40;
        at[0].y = at[1].y = shown.centerY();
        long now = SystemClock.uptimeMillis();
        // Shifting the pointer index into the action marks index 1 as the pointer going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0].x, at[0].y, 0));
        // The arguments are pointer count 2, ids, coordinates, metaState 0, buttonState 0, x and y
        // precision 1, then device id, edge flags, source and flags all 0.
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The first finger goes down and up at the same point, so without the second finger 80 px
        // away this would count as a tap.
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
        idle(500);
        assertFalse(editor.isEdited());
    }

    @Test
    public void rotateThenSquareCropGiveTheCroppedUprightPhoto() {
        EditPhotoActivity activity = open();
        rotateRight(activity);
        Bitmap rotated = cropView(activity).getOriginBitmap();
        assertEquals(200, rotated.getWidth());
        assertEquals(300, rotated.getHeight());

        tapMenu(activity, new MenuItem2("MENU_CROP", R.drawable.ic_crop, R.string.photo_adjust_crop));
        // A 1:1 ratio on the rotated 200x300 photo gives 200x200, the largest square that the 200
        // width allows.
        tapMenu(activity, new com.lantavel.colorcam.engine.edit.EditMenuFactory.CropRatioMenuItem(
                "MENU_CROP_DIN", R.drawable.ic_crop_din, R.string.photo_crop_din, 1, 1, null));
        activity.findViewById(R.id.tick_button).performClick();
        idle(500);
        Bitmap cropped = cropView(activity).getOriginBitmap();
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }

    @Test
    public void aStickerIsSavedIntoTheCameraAlbumThroughTheSaveScreen() {
        EditPhotoActivity activity = open();
        Bitmap sticker = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.GREEN);
        // A 60x60 solid green sticker is added straight through the activity's callback rather
        // than through the sticker panel.
        activity.onStickerSelected(sticker, "/stickers/heart.png", "Love");
        assertEquals(1, cropView(activity).getStickerInfoList().size());

        activity.findViewById(R.id.action_save).performClick();
        idle(100);
        Intent saveIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), saveIntent.getComponent().getClassName());
        // The composite handed to the save screen holds the sticker at the photo's centre, while a
        // corner pixel keeps the skin colour.
        Bitmap toSave = SavePhotoActivity.pendingBitmap;
        // The sticker sits in the middle of the photo.
        assertEquals(Color.GREEN, toSave.getPixel(150, 100));
        assertEquals(Color.rgb(210, 165, 140), toSave.getPixel(5, 5));

        net.vallara.autopilot.AutopilotTest.startAutopilot((android.app.Application) context);
        // The album folder is read before the save runs, and after the save it must hold exactly
        // one non-empty .jpg.
        File album = SaveImageTask.getCameraAlbumDir();
        ActivityController<SavePhotoActivity> save = Robolectric.buildActivity(SavePhotoActivity.class, saveIntent).setup();
        View done = save.get().findViewById(R.id.image_done);
        waitUntilShown(done);
        File[] files = album.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        assertTrue(files[0].length() > 0);
        // Without an ad the info card takes the ad's place.
        idle(4000);
        assertEquals(View.VISIBLE, save.get().findViewById(R.id.display_content_layout).getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
    }

    @Test
    public void theSaveScreenFinishesItsSaveThroughADarkModeSwitch() {
        EditPhotoActivity activity = open();
        activity.findViewById(R.id.action_save).performClick();
        idle(100);
        Intent saveIntent = shadowOf(activity).getNextStartedActivity();
        net.vallara.autopilot.AutopilotTest.startAutopilot((android.app.Application) context);
        ActivityController<SavePhotoActivity> save = Robolectric.buildActivity(SavePhotoActivity.class, saveIntent).setup();

        // The current configuration is copied, so only uiMode differs in the change.
        Configuration night = new Configuration(context.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        save.configurationChange(night);

        // The done view is looked up through save.get() after the configuration change, so it
        // belongs to the activity current after that change.
        View done = save.get().findViewById(R.id.image_done);
        waitUntilShown(done);
        assertEquals(View.VISIBLE, done.getVisibility());
    }

    @Test
    public void saveAfterACancelledEditorSavesTheEditedPhoto() {
        EditPhotoActivity activity = open();
        rotateRight(activity);
        tapMenu(activity, new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));
        // fork_button cancels the freckle editor. The save must still carry the rotated 200x300
        // photo and not the original 300x200.
        activity.findViewById(R.id.fork_button).performClick();
        idle(500);

        activity.findViewById(R.id.action_save).performClick();
        idle(100);

        Intent saveIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), saveIntent.getComponent().getClassName());
        assertEquals(200, SavePhotoActivity.pendingBitmap.getWidth());
        assertEquals(300, SavePhotoActivity.pendingBitmap.getHeight());
    }

    /** The sticker panel lists the recent groups, which the app loads on a pool thread at its start. */
    private static void loadStickerGroups() throws InterruptedException {
        // Waits through FakeMediaStore.waitFor until the manager reports at least one recent
        // group, because the panel test needs groups to list.
        StickerManager manager = StickerManager.getInstance();
        FakeMediaStore.waitFor(() -> !manager.getRecentGroups().isEmpty());
    }

    @Test
    public void thePhotoStaysInViewAboveTheStickerPanel() throws Exception {
        loadStickerGroups();
        EditPhotoActivity activity = open();

        activity.findViewById(R.id.edit_menu_sticker).performClick();
        idle(500);
        // The panel is shown after open()'s layout, so the tree is laid out again before positions
        // are read.
        layout(activity.findViewById(R.id.root_view));

        View panel = activity.findViewById(R.id.sticker_container);
        assertTrue(panel.findViewById(R.id.viewPager).isShown());
        assertTrue(cropView(activity).getHeight() > 0);
        // The crop view's bottom edge touching the panel's top, and the panel's bottom touching
        // the bottom bar's top, means the three stack with no overlap.
        assertEquals(panel.getTop(), cropView(activity).getBottom());
        assertEquals(activity.findViewById(R.id.bottom_bar).getTop(), panel.getBottom());
    }

    @Test
    public void aFilterChosenBeforeTheStickerMenuIsReadBackFromTheShownGpuViewOnSave() throws Exception {
        loadStickerGroups();
        EditPhotoActivity activity = open();
        activity.findViewById(R.id.edit_menu_filter).performClick();
        idle(500);
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.filter_list_View);
        // The list creates view holders only during layout, so it is laid out before position 2 is
        // looked up.
        layout(list);
        // the store entry, "original", then the config's filters
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_root).performClick();
        activity.findViewById(R.id.edit_menu_sticker).performClick();
        idle(500);

        activity.findViewById(R.id.action_save).performClick();
        idle(100);

        // After moving on to stickers, the GPU view stays visible with its filter.
        assertEquals(View.VISIBLE, cropView(activity).getGpuImageView().getVisibility());
        assertNotNull(cropView(activity).getGpuImageView().getFilter());
        assertEquals(SavePhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the frame read back from the GPU view
        assertEquals(ShadowGpuPreview.FRAME_WIDTH, SavePhotoActivity.pendingBitmap.getWidth());
    }

    @Test
    public void backWithAnAppliedEditAsksBeforeLeaving() {
        EditPhotoActivity activity = open();
        tapMenu(activity, new MenuItem2("MENU_ROTATE", R.drawable.ic_rotate, R.string.photo_adjust_rotate));
        // The rotate-left edit is applied with tick_button, so the photo now differs from what the
        // activity opened with.
        tapMenu(activity, new MenuItem2("MENU_ROTATE_LEFT", R.drawable.ic_rotate_left, R.string.photo_rotate_left));
        activity.findViewById(R.id.tick_button).performClick();
        idle(500);
        activity.onBackPressed();
        // With an applied edit, back does not finish the activity and instead shows a dialog.
        assertTrue(!activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
    @Test
    public void aGalleryPhotoIsLoadedFromItsFileForEditing() throws Exception {
        File file = new File(context.getCacheDir(), "gallery.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // JPEG compression keeps the 300x200 size, and the loop below checks only that size.
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        com.lantavel.colorcam.album.media.MediaController.MediaItem item = new com.lantavel.colorcam.album.media.MediaController.MediaItem();
        item.path = file.getAbsolutePath();
        // The MediaItem is passed under the extra key "intent_extra_photo_entry", and
        // pendingBitmap is not set here.
        Intent intent = new Intent(context, EditPhotoActivity.class).putExtra("intent_extra_photo_entry", item);
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 20000;
        // The file loads off the main thread. Each pass sleeps 50 ms of real time and advances the
        // looper 50 ms, until the origin bitmap appears or 20 s pass.
        while (cropView(activity).getOriginBitmap() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(50);
        }
        Bitmap loaded = cropView(activity).getOriginBitmap();
        assertEquals(300, loaded.getWidth());
        assertEquals(200, loaded.getHeight());
    }
}
