/*
 * Robolectric tests that open MainActivity's camera page with different intents and drive its
 * buttons, keys and taps. Each test then checks the next started activity, the activity's result,
 * the files written to the camera folder or the camera module's state. setUp registers a fresh
 * media provider, initializes the image loader and adds a back camera (id 0) and a front camera
 * (id 1) before every test. Every test opens the page through openCameraPage, which waits until
 * the camera is ready. Private fields such as cameraModule, recorder and frameRenderer are read by
 * reflection, and background work is awaited with FakeMediaStore.waitFor, which idles the main
 * looper in 100 ms steps for up to ten seconds.
 */
package com.lantavel.colorcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.album.media.FakeMediaStore;
import com.lantavel.colorcam.engine.camera.CameraPreview;
import com.lantavel.colorcam.engine.camera.module.CameraModule;
import com.lantavel.colorcam.engine.camera.module.ShadowGpuPreview;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.filter.FilterAdapter;
import com.lantavel.colorcam.filter.FilterListFragment;
import com.lantavel.colorcam.fragment.BeautyFragment;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerPagerFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.view.HeaderItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs, each started from MainActivity's camera page. The GL side of the preview is
 * played by ShadowGpuPreview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppContext.class, qualifiers = "w360dp-h640dp",
        shadows = ShadowGpuPreview.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class CameraFragmentTest {

    /**
     * Application context from Robolectric; used to install the provider, build intents and reach
     * system services.
     */
    private Context context;
    /**
     * Activity built by the latest openCameraPage call; a second call in one test replaces it.
     */
    private MainActivity activity;
    /**
     * View of the camera fragment, set by openCameraPage; the tests' findViewById lookups start
     * here, so they only see views inside the camera page.
     */
    private View root;

    /**
     * Runs before each test, so every test starts with an empty media store and the same two
     * cameras.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed before any activity is built, so the gallery code finds the new provider and
        // no singletons left over from an earlier test.
        FakeMediaStore.install(context);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        // Back camera at index 0, mounted at 90 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Front camera at index 1, mounted at 270 degrees, so the switch button has a second
        // camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void shutterFreezesThePhotoAndSaveOpensTheSaveScreen() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));

        // performClick runs the handler synchronously, so the freeze frame is expected right after
        // this call without idling the looper.
        root.findViewById(R.id.shutter_button).performClick();

        View preview = root.findViewById(R.id.photo_preview);
        assertNotNull("the freeze frame is shown", preview);
        // The check is on the parent container, which is what gets shown and hidden; after the
        // back button it turns INVISIBLE, as a later test checks.
        assertEquals(View.VISIBLE, ((View) preview.getParent()).getVisibility());
        root.findViewById(R.id.save_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), next.getComponent().getClassName());
        // The photo reaches the save screen through a static field, not through the intent.
        assertNotNull(SavePhotoActivity.pendingBitmap);
    }

    @Test
    public void freezeFrameEditOpensTheEditorWithThePhotoAndBackDropsIt() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        root.findViewById(R.id.shutter_button).performClick();

        root.findViewById(R.id.edit_image_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the frame at the preview's width, ShadowGpuPreview.FRAME_WIDTH.
        assertEquals(ShadowGpuPreview.FRAME_WIDTH, EditPhotoActivity.pendingBitmap.getWidth());
        root.findViewById(R.id.back_button).performClick();
        assertEquals(View.INVISIBLE, ((View) root.findViewById(R.id.photo_preview).getParent()).getVisibility());
    }

    @Test
    public void volumeKeyTakesAPhoto() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));

        // The key event goes straight to the fragment's root view, with no activity window
        // dispatch in between.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        assertNotNull(root.findViewById(R.id.photo_preview));
    }

    @Test
    public void threeSecondTimerTakesThePhotoWhenItRunsOut() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        // Opens the more menu first, because the timer item is inside it.
        root.findViewById(R.id.more_button).performClick();
        root.findViewById(R.id.more_menu_timer).performClick();

        long start = System.currentTimeMillis();
        root.findViewById(R.id.shutter_button).performClick();
        // Right after the press no freeze frame exists yet, because the countdown is still
        // running.
        assertEquals(null, root.findViewById(R.id.photo_preview));

        // the countdown reads the wall clock
        FakeMediaStore.waitFor(() -> root.findViewById(R.id.photo_preview) != null);
        // Accepts any wait of at least 2900 ms, so the three-second countdown may end up to 100 ms
        // early.
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }

    @Test
    public void lockScreenCameraSavesThePhotoStraightIntoTheCameraAlbum() throws Exception {
        // Secure still-image action, as the system sends it for the lock-screen camera.
        openCameraPage(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE));

        root.findViewById(R.id.shutter_button).performClick();

        // the saving runs in the background; the file is there before it is complete
        FakeMediaStore.waitFor(() -> {
            File[] files = FakeMediaStore.cameraFolder().listFiles();
            // Exactly one file is required, so a second saved photo also keeps the wait going
            // until the timeout fails the test.
            return files != null && files.length == 1 && decodes(files[0]);
        });
        // The saved name must start with IMG_ and end in .jpg.
        assertTrue(FakeMediaStore.cameraFolder().listFiles()[0].getName().matches("IMG_.*\\.jpg"));
    }

    @Test
    public void captureIntentWritesThePhotoToTheCallersUri() throws Exception {
        // The caller's target is a plain file Uri in the app's cache directory.
        File output = new File(context.getCacheDir(), "answer.jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        openCameraPage(capture);

        root.findViewById(R.id.shutter_button).performClick();

        // The page answers the caller with RESULT_OK and finishes, with no save screen in between.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Reads the file the page wrote at the caller's Uri; decode returns null if the bytes are
        // not an image.
        Bitmap photo = decode(output);
        // the frame shown, turned upright
        assertEquals(ShadowGpuPreview.FRAME_WIDTH, photo.getWidth());
    }

    @Test
    public void captureIntentWithoutUriReturnsASmallPhotoInline() throws Exception {
        // With no EXTRA_OUTPUT the photo has to travel inline in the result intent's "data" extra.
        openCameraPage(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        root.findViewById(R.id.shutter_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap thumbnail = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        // The limit is 50 * 1024 = 51200 bytes of pixel memory; at ARGB_8888's 4 bytes per pixel
        // that is at most 12800 pixels, for example 128 by 100.
        assertTrue(thumbnail.getByteCount() <= 50 * 1024);
    }

    @Test
    public void videoShutterRecordsUntilPressedAgainAndTheVideoCaptureIntentThenFinishes() throws Exception {
        // The video capture action starts the page in recording mode, so the shutter starts and
        // stops video.
        openCameraPage(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        CameraModule module = cameraModule();

        root.findViewById(R.id.shutter_button).performClick();
        assertTrue(module.isRecording());
        assertEquals(View.VISIBLE, root.findViewById(R.id.video_timer).getVisibility());
        // The recorder's output path is read while recording, so it can be compared with the Uri
        // returned after stopping.
        String recorded = shadowOf((MediaRecorder) ReflectionHelpers.getField(module, "recorder")).getOutputPath();

        root.findViewById(R.id.shutter_button).performClick();

        assertFalse(module.isRecording());
        assertTrue(activity.isFinishing());
        // without a uri of its own the caller gets the recorded file's
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned data must equal Uri.fromFile of that same path.
        assertEquals(Uri.fromFile(new File(recorded)), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void videoCaptureIntentRecordsIntoTheCallersUriAndReturnsIt() throws Exception {
        // The caller's target for the video is a file Uri in the cache directory.
        File output = new File(context.getCacheDir(), "answer.mp4");
        Uri uri = Uri.fromFile(output);
        openCameraPage(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri));

        root.findViewById(R.id.shutter_button).performClick();
        // the recorder writes into the file it was handed
        MediaRecorder recorder = ReflectionHelpers.getField(cameraModule(), "recorder");
        // Writing three bytes through the descriptor the recorder was given lets the length check
        // below prove that this descriptor is the caller's file.
        new java.io.FileOutputStream(shadowOf(recorder).getOutputFileDescriptor()).write(new byte[]{1, 2, 3});
        root.findViewById(R.id.shutter_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(uri, shadowOf(activity).getResultIntent().getData());
        // Three bytes, the same as the three written above.
        assertEquals(3, output.length());
    }

    @Test
    public void galleryButtonOpensTheViewer() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));

        // The click goes to the region around the gallery button, not to an inner icon.
        root.findViewById(R.id.gallery_button_region).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanAlbumActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void switchAndRatioButtonsReopenTheCamera() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        CameraModule module = cameraModule();

        // Switching reopens the camera on another thread, so waitForCamera must run before the
        // module's state is checked.
        root.findViewById(R.id.switch_camera_button).performClick();
        waitForCamera();
        assertTrue(module.isFrontCamera());

        root.findViewById(R.id.more_button).performClick();
        root.findViewById(R.id.more_menu_ratio).performClick();
        waitForCamera();
        // One tap on the ratio item leaves the module at 4:3.
        assertEquals(CameraModule.PreviewRatio.Ratio4_3, module.getPreviewRatio());
        // the preview is laid out 4:3 below the top
        View preview = root.findViewById(R.id.camera_preview);
        // Height is width * 4 / 3; a width of 360 gives 480, and integer division drops any
        // fraction.
        assertEquals(preview.getLayoutParams().width * 4 / 3, preview.getLayoutParams().height);
    }

    @Test
    public void beautyPanelLevelSetsTheSkinLevel() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));

        root.findViewById(R.id.beauty_button).performClick();
        // Lets the fragment transaction commit, so the panel can be found by its tag.
        ShadowLooper.idleMainLooper();
        Fragment panel = cameraFragment().getChildFragmentManager().findFragmentByTag(BeautyFragment.class.getName());
        // The panel's inner pages attach later, so the test waits until one of them has inflated
        // the level row.
        FakeMediaStore.waitFor(() -> findLevels(panel) != null);
        // The child at index 3 maps to level 3, which must reach both the camera module and
        // CameraSettings.
        findLevels(panel).getChildAt(3).performClick();

        assertEquals(3, cameraModule().getSkinLevel());
        assertEquals(3, CameraSettings.getSkinWhiteLevel());
    }

    /**
     * Opens the camera page with no filter applied, shows the filter strip and returns its
     * RecyclerView.
     */
    private android.support.v7.widget.RecyclerView openFilterStrip() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        cameraModule().applyFilter(null);

        root.findViewById(R.id.filter_button).performClick();
        // Idling commits the child fragment transaction; without it the tag lookup returns null.
        ShadowLooper.idleMainLooper();
        FilterListFragment strip = (FilterListFragment) cameraFragment().getChildFragmentManager()
                .findFragmentByTag(FilterListFragment.class.getName());
        return strip.getView().findViewById(R.id.filter_list_View);
    }

    /**
     * A RecyclerView creates view holders only after measure and layout; 1080 by 300 px gives it
     * room to bind the first entries.
     */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
    }

    @Test
    public void filterStripAppliesTheTappedFilter() throws Exception {
        android.support.v7.widget.RecyclerView list = openFilterStrip();
        layOut(list);
        // the store entry, "original", then the config's filters; V1 is built in
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_root).performClick();

        assertEquals("V1", cameraModule().getFilter().getName());
    }

    @Test
    public void filterStripShowsAHeaderEntry() throws Exception {
        android.support.v7.widget.RecyclerView list = openFilterStrip();
        // Copies the manager's list so the inserted entry does not change FilterManager's own
        // data.
        List<FilterInfo> infos = new ArrayList<>(FilterManager.getFilterInfos());
        // Inserts a FilterInfo built from 999 at index 1; the adapter is expected to render it as
        // a HeaderItemView.
        infos.add(1, new FilterInfo(999));
        ((FilterAdapter) list.getAdapter()).setFilters(infos);
        // Lays out after setFilters, so the holder at position 1 reflects the new list.
        layOut(list);

        assertTrue(list.findViewHolderForAdapterPosition(1).itemView instanceof HeaderItemView);
    }

    @Test
    public void touchShotTakesAPhotoOnATapOfThePreview() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        root.findViewById(R.id.more_button).performClick();
        root.findViewById(R.id.more_menu_touch).performClick();
        // Taps go to the holder around the preview rather than to the GL preview view.
        View holder = root.findViewById(R.id.camera_preview_holder);

        // the first tap only closes the menu
        tap(holder);
        // One second passes on the main looper between the two taps.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, root.findViewById(R.id.photo_preview));
        tap(holder);

        assertNotNull(root.findViewById(R.id.photo_preview));
    }

    @Test
    public void tapOnThePreviewShowsTheFocusRingThere() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        // Idles a second first, so the page has settled before the tap.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        tap(root.findViewById(R.id.camera_preview_holder));

        // Searches only the root's direct children; if several FocusExposureView children exist,
        // the last one found is kept.
        View ring = null;
        ViewGroup rootLayout = (ViewGroup) root;
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            if (rootLayout.getChildAt(i) instanceof com.lantavel.colorcam.widget.FocusExposureView) {
                ring = rootLayout.getChildAt(i);
            }
        }
        assertNotNull(ring);
        assertEquals(View.VISIBLE, ring.getVisibility());
    }

    @Test
    public void moreMenuSwitchesGridBlurAndVignette() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        root.findViewById(R.id.more_button).performClick();

        // Each item is tapped once from its default state, and each is expected to switch its
        // effect on.
        root.findViewById(R.id.more_menu_grid).performClick();
        root.findViewById(R.id.more_menu_blur).performClick();
        root.findViewById(R.id.more_menu_vigenette).performClick();

        assertEquals(View.VISIBLE, root.findViewById(R.id.camera_preview_gridview).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.camera_blur_coverview).getVisibility());
        // The preview's filter is expected to be a group; the loop accepts a vignette at any
        // position in it.
        GPUImageFilterGroup effects = (GPUImageFilterGroup) ((CameraPreview) root.findViewById(R.id.camera_preview)).getFilter();
        boolean vignette = false;
        for (GPUImageFilter filter : effects.getFilters()) {
            vignette |= filter instanceof GPUImageVignetteFilter;
        }
        assertTrue(vignette);
    }

    @Test
    public void thePageIsDarkBehindThePreviewAndMoreMenuLabelsSitBelowTheirIcons() throws Exception {
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera"));
        root.findViewById(R.id.more_button).performClick();
        // 100 ms lets the more menu show and lay out before the page is drawn.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        // Draws the whole camera page into an ARGB_8888 bitmap of the root's size.
        Bitmap page = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(page));
        // the middle of the preview, where a device shows the camera's frames
        assertEquals(android.graphics.Color.BLACK, page.getPixel(root.getWidth() / 2, root.getHeight() / 2));
        for (int id : new int[]{R.id.more_menu_timer, R.id.more_menu_touch, R.id.more_menu_grid}) {
            View item = root.findViewById(id);
            // Label below icon means the icon's bottom edge is at or above the label's top edge.
            assertTrue(item.findViewById(R.id.menu_image).getBottom() <= item.findViewById(R.id.menu_text).getTop());
        }
    }

    @Test
    public void appliedLiveStickerThatIsNotDownloadedOpensTheStickerPicker() throws Exception {
        // Opens the page with a LiveSticker named "cat" as the notification item.
        Intent intent = new Intent("com.lantavel.colorcam.open.camera")
                .putExtra("intent_extra_notification_item", new LiveSticker("cat"));
        openCameraPage(intent);
        ShadowLooper.idleMainLooper();

        assertNotNull(cameraFragment().getChildFragmentManager()
                .findFragmentByTag(LiveStickerPagerFragment.class.getName()));
        // The sticker is not applied; the picker is shown instead.
        assertEquals(null, cameraModule().getLiveSticker());
    }

    @Test
    public void stickerGroupTabWhoseIconDidNotLoadStillShowsItsPage() throws Exception {
        // no content server runs here, so the tab icons fail to load
        openCameraPage(new Intent("com.lantavel.colorcam.open.camera")
                .putExtra("intent_extra_notification_item", new LiveSticker("cat")));
        ShadowLooper.idleMainLooper();
        View picker = cameraFragment().getChildFragmentManager()
                .findFragmentByTag(LiveStickerPagerFragment.class.getName()).getView();
        android.support.v7.widget.RecyclerView tabs = picker.findViewById(R.id.live_sticker_group_tab_recycler_view);
        tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 1080, 150);

        // hot, new, then the config's group
        tabs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.live_sticker_tab_icon).performClick();

        // The pager's page index must equal the tapped tab's position, 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) picker.findViewById(R.id.live_sticker_viewPager)).getCurrentItem());
    }

    @Test
    public void lockScreenCameraKeepsTheGalleryLockedUntilUnlockAndClosesWithTheScreen() throws Exception {
        // A locked, secure keyguard makes the locker page treat the device as locked.
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        openCameraPage(new Intent("com.lantavel.colorcam.locker"));

        root.findViewById(R.id.gallery_button_region).performClick();
        // Under the lock the gallery press starts nothing and shows a dialog instead.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // The broadcast is delivered on the main looper, so idling lets the page's receiver unlock
        // the gallery.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        root.findViewById(R.id.gallery_button_region).performClick();
        assertEquals(ScanAlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent secure = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        // Reopening replaces activity and root with a page started by the secure camera action.
        openCameraPage(secure);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the screen-off broadcast to the new page, which then finishes.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a down and an up 50 ms apart at (100, 100) in the view's own coordinates, straight to
     * the view rather than through the window.
     */
    private static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /**
     * Returns null when the bytes are not a decodable image; throws only when the file cannot be
     * read.
     */
    private static Bitmap decode(File file) throws java.io.IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns false both when the read fails and when the bytes do not decode.
     */
    private static boolean decodes(File file) {
        try {
            return decode(file) != null;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Returns null for a missing panel or when no inner page has a view yet; otherwise it searches
     * only the first page that has a view.
     */
    private ViewGroup findLevels(Fragment beautyPanel) {
        if (beautyPanel == null) {
            return null;
        }
        for (Fragment page : beautyPanel.getChildFragmentManager().getFragments()) {
            if (page.getView() != null) {
                return page.getView().findViewById(R.id.beauty_level_view);
            }
        }
        return null;
    }

    /**
     * setClass points the action-only intent at MainActivity; setup runs the create, start and
     * resume steps, and the final wait holds until the camera has a frame renderer and switching
     * is enabled.
     */
    private void openCameraPage(Intent intent) throws Exception {
        intent.setClass(context, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        root = cameraFragment().getView();
        FakeMediaStore.waitFor(() -> ReflectionHelpers.getField(cameraModule(), "frameRenderer") != null
                && root.findViewById(R.id.switch_camera_button).isEnabled());
    }

    /**
     * Throws AssertionError rather than returning null, so a test fails at once when the camera
     * page is missing.
     */
    private CameraFragment cameraFragment() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraFragment) {
                return (CameraFragment) fragment;
            }
        }
        throw new AssertionError("no camera page");
    }

    /**
     * Reads the fragment's private cameraModule field by reflection.
     */
    private CameraModule cameraModule() {
        return ReflectionHelpers.getField(cameraFragment(), "cameraModule");
    }

    /**
     * Lets the camera thread open the camera again: each open binds a new frame source to the
     * preview and then enables switching.
     */
    private void waitForCamera() throws InterruptedException {
        // The renderer is captured before waiting, so the check passes only after a different,
        // non-null renderer has been bound.
        Object before = ReflectionHelpers.getField(cameraModule(), "frameRenderer");
        FakeMediaStore.waitFor(() -> {
            Object now = ReflectionHelpers.getField(cameraModule(), "frameRenderer");
            return now != null && now != before && root.findViewById(R.id.switch_camera_button).isEnabled();
        });
    }
}
