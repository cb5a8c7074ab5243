/*
 * Checks how MediaController groups FakeMediaStore image rows into albums and orders them. Each
 * test inserts rows, calls reloadAlbums and polls with FakeMediaStore.waitFor, because the results
 * only appear later. It then reads albums and photos by index.
 */
package com.lantavel.colorcam.album.media;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class MediaControllerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install(context);
    }

    @Test
    public void cameraAlbumComesFirstAndAlbumsListTheirPhotosNewestFirst() throws Exception {
        // The dates put the camera folder's newest photo (3000) below those of Saved (4000) and
        // Screenshots (5000), yet the camera album is still expected first.
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Saved");
        FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_1.jpg", new byte[10], 1000L);
        FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_2.jpg", new byte[10], 3000L);
        FakeMediaStore.addImage(context, downloads, "d.jpg", new byte[10], 4000L);
        FakeMediaStore.addImage(context, screenshots, "s1.jpg", new byte[10], 5000L);
        FakeMediaStore.addImage(context, screenshots, "s2.jpg", new byte[10], 2000L);
        MediaController controller = MediaController.getInstance();

        controller.reloadAlbums();
        // One album per folder: camera, Screenshots and Saved.
        FakeMediaStore.waitFor(() -> controller.getAlbumCount() == 3);

        String camera = controller.getCameraAlbumId();
        assertEquals(camera, controller.getAlbumIdAt(0));
        assertEquals("Screenshots", controller.getAlbumName(controller.getAlbumIdAt(1)));
        assertEquals("Saved", controller.getAlbumName(controller.getAlbumIdAt(2)));
        assertEquals(2, controller.getPhotoCount(camera));
        // Photos within an album are newest first: IMG_2 (3000) before IMG_1 (1000), and in
        // Screenshots s1 (5000) at index 0 before s2 (2000) at index 1.
        assertEquals("IMG_2.jpg", controller.getPhotoAt(camera, 0).displayName);
        assertEquals("IMG_1.jpg", controller.getPhotoAt(camera, 1).displayName);
        assertEquals("s2.jpg", controller.getPhotoAt(controller.getAlbumIdAt(1), 1).displayName);
    }
    @Test
    public void theRestOfAFolderStaysReachableAfterItsFirstPageIsRemoved() throws Exception {
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            // Dates run from 1000 to 1129, so newest-first order puts IMG_129 at index 0 and IMG_0
            // at index 129.
            uris.add(FakeMediaStore.addImage(context, FakeMediaStore.cameraFolder(), "IMG_" + i + ".jpg", new byte[10], 1000L + i).uri);
        }
        MediaController controller = MediaController.getInstance();
        controller.reloadAlbums();
        FakeMediaStore.waitFor(() -> controller.getCameraAlbumId() != null);
        String camera = controller.getCameraAlbumId();
        List<MediaController.MediaItem> firstPage = new ArrayList<>();
        // Collects the 64 newest photos, IMG_129 down to IMG_66.
        for (int i = 129; i >= 66; i--) {
            firstPage.add(controller.getPhotoByUri(uris.get(i)));
        }

        controller.removePhotosFromStore(firstPage);
        // Runs whatever the removal posted to the main thread before counting.
        ShadowLooper.idleMainLooper();

        assertEquals(66, controller.getPhotoCount(camera));
        for (int i = 0; i < 66; i++) {
            // The 66 survivors keep newest-first order: index 0 is IMG_65 and index 65 is IMG_0.
            assertEquals("IMG_" + (65 - i) + ".jpg", controller.getPhotoAt(camera, i).displayName);
        }
    }
}
