/*
 * Drives the album screen over a media store holding two camera photos and one screenshot. It
 * covers picking for a caller, picking for the editor, opening an album from the all-albums tab,
 * and deleting, sharing and locking a selection. open() starts each screen and records its
 * controller for tearDown. grid() finds the visible RecyclerView of the current pager tab and lays
 * it out so row holders exist. Position 0 is a section title and photos follow newest first, so 1
 * is the newer camera photo and 2 the older.
 */
package com.lantavel.colorcam.album.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantavel.colorcam.EditPhotoActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.database.MediaDatabase;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.FakeMediaStore;
import com.lantavel.colorcam.album.media.MediaController;
import com.tormerio.app.framework.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AlbumActivityTest {
    private Context context;
    private FakeMediaStore.MediaStoreEntry older;
    private FakeMediaStore.MediaStoreEntry newer;
    /**
     * Holds every controller open() builds, so tearDown can destroy each one.
     */
    private final List<ActivityController<AlbumActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install(context);
        DisplayUtils.init(context);
        older = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_1.jpg", new byte[100], 1000L);
        newer = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_2.jpg", new byte[100], 2000L);
        // A Screenshots folder under the public Pictures directory makes a second album, alongside
        // the camera album, for the two-album wait below.
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // Its time, 500, is older than both camera photos.
        FakeMediaStore.addImage(context, screenshots, "s1.jpg", new byte[100], 500L);
        MediaController controller = MediaController.getInstance();
        controller.reloadAlbums();
        // The reload is asynchronous, so the test polls until both albums exist before any screen
        // opens.
        FakeMediaStore.waitFor(() -> controller.getAlbumCount() == 2);
    }

    @After
    public void tearDown() {
        // Live screens would go on laying out against the next test's media store.
        for (ActivityController<AlbumActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private AlbumActivity open(Intent intent) {
        // Whatever intent is passed is aimed at AlbumActivity with a source key added; setClass
        // keeps the caller's action and type.
        intent.setClass(context, AlbumActivity.class).putExtra("intent_extra_album_from_key", "test");
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The grid on show in the current tab: a section title at 0, then the photos newest first. */
    private static RecyclerView grid(AlbumActivity activity) {
        // The current tab index picks that tab's fragment through its pager tag.
        int page = ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
        View view = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page).getView();
        RecyclerView grid = findRecycler(view);
        // Measuring and laying out by hand at 480x800 binds rows so holders can be found. This
        // runs on every call, so the grid reflects its current data.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static RecyclerView.ViewHolder holderAt(AlbumActivity activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position);
    }

    /**
     * Returns null when no RecyclerView in the tree is shown; holderAt then fails with a
     * NullPointerException.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Children are scanned last to first because later children draw on top. A grid
            // stacked over another, such as an opened album over the album list, is found first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedPhotoIsReturnedToTheCaller() {
        AlbumActivity activity = open(new Intent(Intent.ACTION_PICK).setType("image/*"));

        holderAt(activity, 1).itemView.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Position 1 was the newer photo, so its uri comes back as the result data.
        assertEquals(newer.uri, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void photoPickedForTheEditorOpensTheEditorOnTheChosenMenu() {
        // Selects a photo for the editor without returning data, on edit tab 1; the assertions
        // show that tab 1 opens "menu_beauty".
        AlbumActivity activity = open(new Intent().putExtra("intent_extra_album_select_a_photo", true)
                .putExtra("intent_extra_album_select_a_photo_should_return_data", false)
                .putExtra("intent_extra_edit_tab", 1));

        // Position 2 is the older camera photo.
        holderAt(activity, 2).itemView.performClick();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("menu_beauty", editor.getStringExtra("intent_extra_show_init_menu"));
        assertEquals(older.file.getPath(), ((MediaController.MediaItem) editor.getSerializableExtra("intent_extra_photo_entry")).path);
    }

    @Test
    public void allAlbumsOpenOneAlbumsPhotos() {
        AlbumActivity activity = open(new Intent());
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        holderAt(activity, 1).itemView.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Screenshots", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Two items: the section title and the single screenshot.
        assertEquals(2, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void selectedPhotosAreDeletedAfterConfirming() throws Exception {
        AlbumActivity activity = open(new Intent());
        // The long press starts selection with the newer photo. The plain click that follows adds
        // the older one instead of opening it.
        holderAt(activity, 1).itemView.performLongClick();
        holderAt(activity, 2).itemView.performClick();

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting both camera photos empties the camera album, so its id becomes null; the test
        // polls until then.
        FakeMediaStore.waitFor(() -> !older.file.exists() && MediaController.getInstance().getCameraAlbumId() == null);
        assertFalse(newer.file.exists());
    }

    @Test
    public void selectedPhotosAreSharedTogether() {
        AlbumActivity activity = open(new Intent());
        holderAt(activity, 1).itemView.performLongClick();
        holderAt(activity, 2).itemView.performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Streams keep selection order: newer first, then older.
        assertEquals(Arrays.asList(newer.uri, older.uri), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectedPhotosMoveToThePrivateAlbum() throws Exception {
        AlbumActivity activity = open(new Intent());
        // Only the newer photo is selected; no confirmation dialog is pressed before the lock
        // takes effect.
        holderAt(activity, 1).itemView.performLongClick();

        shadowOf(activity).clickMenuItem(R.id.action_lock);

        FakeMediaStore.waitFor(() -> !newer.file.exists() && MediaDatabase.getInstance().getAllMedia().size() == 1);
        // The unselected older photo stays in place.
        assertTrue(older.file.exists());
    }

    @Test
    public void aPhotoTakenWhileTheAlbumWasInTheBackgroundIsShownFirstOnReturn() throws Exception {
        AlbumActivity activity = open(new Intent(Intent.ACTION_PICK).setType("image/*"));
        // Takes the screen to the background and back before the third photo arrives.
        opened.get(0).pause().stop().start().resume();

        // Time 3000 makes this the newest photo, so it should land at position 1.
        FakeMediaStore.MediaStoreEntry newest = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_3.jpg", new byte[100], 3000L);
        MediaController.getInstance().reloadAlbums();
        // Four items means the title plus three photos. The count is polled because the reload is
        // asynchronous, and grid() lays out again on each try.
        FakeMediaStore.waitFor(() -> grid(activity).getAdapter().getItemCount() == 4);
        holderAt(activity, 1).itemView.performClick();

        // The click on position 1 must return the new photo, proving the grid was refreshed after
        // the return.
        assertEquals(newest.uri, shadowOf(activity).getResultIntent().getData());
    }
}
