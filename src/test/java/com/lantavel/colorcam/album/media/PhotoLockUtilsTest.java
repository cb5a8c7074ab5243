/*
 * Tests that locking moves a camera photo into the private album as a rewritten file with a
 * database row, and that unlocking restores it. The helpers loadCameraPhoto, lock and unlock wrap
 * the asynchronous calls. Each passes a callback that sets a flag, which FakeMediaStore.waitFor
 * polls while letting the loopers run. Two tests choose file sizes around block boundaries and
 * check that unlock gives back every original byte.
 */
package com.lantavel.colorcam.album.media;

import android.app.Activity;
import android.content.Context;

import com.lantavel.colorcam.album.database.MediaDatabase;
import com.lantavel.colorcam.album.model.MediaItem;
import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PhotoLockUtilsTest {
    private Context context;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install(context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length gives repeatable, non-zero content for each size, so a lost or
        // shifted byte fails the array comparison.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private MediaController.MediaItem loadCameraPhoto() throws Exception {
        MediaController controller = MediaController.getInstance();
        controller.reloadAlbums();
        FakeMediaStore.waitFor(() -> controller.getCameraAlbumId() != null);
        // Each test adds a single photo, so index 0 of the camera album is that photo.
        return controller.getPhotoAt(controller.getCameraAlbumId(), 0);
    }

    private void lock(MediaController.MediaItem photo) throws Exception {
        // A one-element array lets the callback lambda write a flag, since it can only capture
        // effectively final locals.
        boolean[] finished = new boolean[1];
        // The controller's item is wrapped in the model MediaItem that the lock API takes; only
        // the completed flag ends the wait.
        PhotoLockUtils.lockPhotos(activity, Collections.singletonList(new MediaItem(photo)), (completed, dismissed) -> finished[0] = completed);
        FakeMediaStore.waitFor(() -> finished[0]);
    }

    private void unlock(MediaController.MediaItem photo) throws Exception {
        boolean[] finished = new boolean[1];
        PhotoLockUtils.unlockPhotos(activity, Collections.singletonList(new MediaItem(photo)), (completed, dismissed) -> finished[0] = completed);
        FakeMediaStore.waitFor(() -> finished[0]);
    }

    @Test
    public void lockedPhotoLeavesCameraAlbumAndComesBackWhenUnlocked() throws Exception {
        byte[] content = bytes(10000);
        File file = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_1.jpg", content, 1000L).file;
        MediaController controller = MediaController.getInstance();
        MediaController.MediaItem photo = loadCameraPhoto();

        lock(photo);

        // The camera album disappears once its only photo is locked away.
        assertNull(controller.getCameraAlbumId());
        assertFalse(file.exists());
        File locked = new File(PhotoLockUtils.dataDir, "IMG_1.cdata");
        // Locking writes the photo into dataDir as IMG_1.cdata, 6 bytes longer than the original:
        // 10000 bytes become 10006.
        assertEquals(content.length + 6, locked.length());
        assertEquals(1, MediaDatabase.getInstance().getAllMedia().size());
        controller.ensurePrivateAlbumLoaded();
        // The private album is loaded only on request, under its fixed id.
        FakeMediaStore.waitFor(() -> controller.getPhotoCount("com.lantavel.colorcam.private.album") == 1);
        MediaController.MediaItem privatePhoto = controller.getPhotoAt("com.lantavel.colorcam.private.album", 0);
        // The private album's item points at the locked file, which is what unlock is given.
        assertEquals(locked.getPath(), privatePhoto.getPath());

        unlock(privatePhoto);

        FakeMediaStore.waitFor(() -> controller.getCameraAlbumId() != null);
        assertEquals(1, controller.getPhotoCount(controller.getCameraAlbumId()));
        // Unlock writes the original bytes back at the original camera path and removes the locked
        // file, its database row and the private album entry.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertFalse(locked.exists());
        assertTrue(MediaDatabase.getInstance().getAllMedia().isEmpty());
        assertEquals(0, controller.getPhotoCount("com.lantavel.colorcam.private.album"));
    }

    @Test
    public void unlockKeepsEveryByteWhenTheLockedFileEndsJustPastABlock() throws Exception {
        // 4091 bytes lock into 4097: one block and the last tail byte.
        byte[] content = bytes(4091);
        File file = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_2.jpg", content, 1000L).file;
        MediaController.MediaItem photo = loadCameraPhoto();
        lock(photo);
        // Same singleton that loadCameraPhoto used.
        MediaController controller = MediaController.getInstance();
        controller.ensurePrivateAlbumLoaded();
        FakeMediaStore.waitFor(() -> controller.getPhotoCount("com.lantavel.colorcam.private.album") == 1);

        unlock(controller.getPhotoAt("com.lantavel.colorcam.private.album", 0));

        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }
    @Test
    public void unlockKeepsEveryByteWhenTheMiddleMarkerStraddlesABlock() throws Exception {
        // 16378 bytes put the 2-byte middle marker at 8191 and 8192, across the second block's end.
        byte[] content = bytes(16378);
        File file = FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_3.jpg", content, 1000L).file;
        lock(loadCameraPhoto());
        MediaController controller = MediaController.getInstance();
        controller.ensurePrivateAlbumLoaded();
        FakeMediaStore.waitFor(() -> controller.getPhotoCount("com.lantavel.colorcam.private.album") == 1);

        unlock(controller.getPhotoAt("com.lantavel.colorcam.private.album", 0));

        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }
}
