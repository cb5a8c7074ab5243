/*
 * Exercises the photo viewer over the media store set up by FakeMediaStore, which holds two
 * camera-folder images with times 1000 and 2000. setUp loads the albums, waits until the camera
 * album id is known and opens the viewer at index 0; the tests show this is the newer image. Each
 * test presses a bar button or menu item, then checks the started intent, the file on disk, the
 * private database or the toolbar's position/total title. tearDown destroys the activity so it
 * cannot outlive its store.
 */
package com.lantavel.colorcam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lantavel.colorcam.album.database.MediaDatabase;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ScanAlbumActivityTest {
    private Context context;
    /**
     * Shared with the tests so assertions can compare uris and files; their times, 1000 and 2000,
     * decide that newer comes first in the viewer.
     */
    private FakeMediaStore.MediaStoreEntry older;
    private FakeMediaStore.MediaStoreEntry newer;
    /**
     * Kept so tearDown can drive this activity's lifecycle to destroy.
     */
    private ActivityController<ScanAlbumActivity> controller;
    private ScanAlbumActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed before any image is added or any album is loaded, so both act on this test's
        // fresh store.
        FakeMediaStore.install(context);
        // Each image gets a 100-byte zero payload; the last argument is its time, and that time
        // sets the display order.
        older = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_1.jpg", new byte[100], 1000L);
        newer = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_2.jpg", new byte[100], 2000L);
        MediaController controller = MediaController.getInstance();
        // The reload finishes off the main thread, so the camera album id is polled for rather
        // than read at once.
        controller.reloadAlbums();
        FakeMediaStore.waitFor(() -> controller.getCameraAlbumId() != null);
        // Album id and index 0 pick the newer photo; the third extra names the gallery as the
        // caller.
        Intent intent = new Intent(context, ScanAlbumActivity.class)
                .putExtra("album", controller.getCameraAlbumId())
                .putExtra("index", 0)
                .putExtra("intent_extra_edit_photo_from_key", "intent_extra_edit_photo_from_gallery");
        this.controller = Robolectric.buildActivity(ScanAlbumActivity.class, intent).setup();
        activity = this.controller.get();
        // Lets posted loading and paging work finish, so the title already reads "1/2" when the
        // first test looks.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // A live viewer would go on laying out against the next test's media store.
        controller.pause().stop().destroy();
    }

    /**
     * The viewer sets the title as position/total, so moving to the second of two photos gives
     * "2/2".
     */
    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Presses the positive button of the most recently shown dialog. It only works right after an
     * action that opens a confirmation AlertDialog; otherwise the cast or the null dialog fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Renders one view at its laid-out size. createBitmap throws when the width or height is 0, so
     * the view must already have been measured by setup.
     */
    private Bitmap drawn(int id) {
        View view = activity.findViewById(id);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBottomBarsShareDeleteAndLockButtonsLookApart() {
        Bitmap share = drawn(R.id.share_btn);
        Bitmap delete = drawn(R.id.delete_btn);
        Bitmap lock = drawn(R.id.lock_btn);
        // sameAs compares size, config and every pixel, so any two buttons that draw identically
        // fail the test.
        assertFalse(share.sameAs(delete));
        assertFalse(share.sameAs(lock));
        assertFalse(delete.sameAs(lock));
    }

    @Test
    public void swipingShowsTheNextPhotoAndSharesIt() {
        assertEquals("1/2", title());
        ((ViewPager) activity.findViewById(R.id.photo_viewpager)).setCurrentItem(1);
        assertEquals("2/2", title());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.share_btn).performClick();

        // The activity starts a chooser, and the real send intent sits inside it as EXTRA_INTENT,
        // so it is unwrapped here.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // After the swipe to index 1 the older photo is on show, so its uri is the stream that
        // gets shared.
        assertEquals(older.uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletingTheShownPhotoRemovesItsFile() throws Exception {
        // Delete acts on the photo shown at index 0, the newer one.
        activity.findViewById(R.id.delete_btn).performClick();
        confirm();

        // Deletion finishes off the main thread, so the test polls until the file is gone and the
        // camera album count drops from 2 to 1. Only then is the title expected to read "1/1".
        FakeMediaStore.waitFor(() -> !newer.file.exists() && MediaController.getInstance().getPhotoCount(MediaController.getInstance().getCameraAlbumId()) == 1);
        assertEquals("1/1", title());
    }

    @Test
    public void lockingTheShownPhotoMovesItToThePrivateAlbum() throws Exception {
        activity.findViewById(R.id.lock_btn).performClick();
        confirm();

        // Locking removes the public file and adds exactly one row to the private database; both
        // happen asynchronously.
        FakeMediaStore.waitFor(() -> !newer.file.exists() && MediaDatabase.getInstance().getAllMedia().size() == 1);
        // The title update also arrives later, so it is polled rather than asserted directly.
        FakeMediaStore.waitFor(() -> "1/1".equals(title()));
    }

    @Test
    public void editOpensTheEditorWithTheShownPhoto() {
        activity.findViewById(R.id.edit_btn).performClick();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the MediaItem as a Serializable extra; its path is the newer file's
        // because index 0 is shown.
        assertEquals(newer.file.getPath(), ((MediaController.MediaItem) editor.getSerializableExtra("intent_extra_photo_entry")).path);
    }

    @Test
    public void setAsHandsThePhotoToOtherApps() {
        // Fires the options-menu item directly, without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_set_as);

        // Like share, set-as goes through a chooser; the inner ATTACH_DATA intent carries the
        // shown photo's uri as its data.
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(newer.uri, attach.getData());
    }

    @Test
    public void detailsListTheShownPhoto() {
        shadowOf(activity).clickMenuItem(R.id.action_more_info);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), details.getComponent().getClassName());

        // Builds the details screen from the captured intent, so the check covers what that screen
        // actually received.
        MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class, details).setup().get();
        RecyclerView list = (RecyclerView) info.findViewById(R.id.recycler_view);
        // Measuring and laying out the list by hand binds its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // There must be seven detail rows; row 6 holds the file path, and row 4 must not be blank.
        assertEquals(7, list.getAdapter().getItemCount());
        View pathRow = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(newer.file.getPath(), ((TextView) pathRow.findViewById(R.id.detail)).getText().toString());
        assertFalse(((TextView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.detail)).getText().toString().isEmpty());
    }
}
