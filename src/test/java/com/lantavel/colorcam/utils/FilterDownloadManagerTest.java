/*
 * Tests of FilterDownloadUtils.requestDownload and FilterDownloadManager against a local
 * ContentServer, for a sticker group, a filter, a live sticker and a group the server lacks. One
 * test also covers ZipUtils.unzip on a zip whose folder entry comes after its file. Each test
 * starts a fresh server and puts its URL into the app config. The recorder callback logs each call
 * as a string, and await runs the main looper until "success" or "failure" appears. The tests then
 * check the callback order, the unpacked files and the download state.
 */
package com.lantavel.colorcam.utils;

import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FilterDownloadManagerTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        HSConfig.getMap("Application", "Server").put("RemoteContentDownloadURL", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the callback has heard how the download ended. */
    static void await(List<String> events) throws InterruptedException {
        // Up to 500 rounds of 10 ms, idling the main looper each time. Unlike the store test's
        // await it asserts nothing, so a timeout shows up in the checks that follow, which print
        // the events list.
        for (int i = 0; i < 500 && !(events.contains("success") || events.contains("failure")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each callback appends a tag in call order; onFinished appends "finished true" or "finished
     * false" according to its flag.
     */
    static FilterDownloadUtils.DownloadCallback recorder(List<String> events) {
        return new FilterDownloadUtils.DownloadCallback() {
            @Override
            public void onUnlocked() {
                events.add("unlocked");
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }

            @Override
            public void onFinished(boolean success) {
                events.add("finished " + success);
            }
        };
    }

    @Test
    public void stickerGroupPackageIsDownloadedAndUnpackedWithProgress() throws Exception {
        StickerGroup group = new StickerGroup(ContentServer.STICKER_GROUP);
        assertFalse(group.isDownloaded());
        List<String> events = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        // A manager listener on the group's sticker file collects the progress values; the other
        // callbacks are left empty.
        FilterDownloadManager.getInstance().addListener(group.getStickerFile(), new FilterDownloadManager.FilterDownloadListener() {
            public void onStarted(StickerFile file) { }
            public void onProgress(StickerFile file, float p) { progress.add(p); }
            public void onSizeReceived(StickerFile file, long totalSize) { }
            public void onSucceeded(StickerFile file) { }
            public void onFailed(StickerFile file) { }
            public void onCancelled(StickerFile file) { }
        });

        FilterDownloadUtils.requestDownload(null, group.getStickerFile(), null, recorder(events), "store", true);
        await(events);

        // "unlocked" must come before any other callback.
        assertEquals("unlocked", events.get(0));
        assertTrue(events.toString(), events.contains("success") && events.contains("finished true"));
        // The last progress value reported must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // The group is asked to re-read its stickers so the count reflects the unpacked package;
        // three stickers are expected.
        group.refreshStickers();
        assertEquals(3, group.getStickers().size());
        // The server's request log shows that the group's zip was fetched from its sticker folder.
        assertTrue(server.getRequests().contains("sticker/Cute/Cute.zip"));
    }

    @Test
    public void filterLookupIsStoredWhereFilterInfoReadsIt() throws Exception {
        List<String> events = new ArrayList<>();
        // forFilter builds the download item from the filter's name.
        FilterDownloadUtils.requestDownload(null, FilterDownloadUtils.forFilter(ContentServer.FILTER), null, recorder(events), "store", true);
        await(events);

        FilterInfo info = FilterManager.findFilterInfo(ContentServer.FILTER);
        assertTrue(events.toString(), info.isDownloaded());
        assertTrue(info.isAvailable());
        // The lookup file must exist and be non-empty at the path FilterInfo itself reports.
        assertTrue(new File(info.getLookupFilePath()).length() > 0);
    }

    @Test
    public void liveStickerPackageHoldsItsConfig() throws Exception {
        List<String> events = new ArrayList<>();
        FilterDownloadUtils.requestDownload(null, FilterDownloadUtils.forLiveSticker(ContentServer.LIVE_STICKER), null, recorder(events), "camera", false);
        await(events);

        LiveSticker sticker = new LiveSticker(ContentServer.LIVE_STICKER);
        assertTrue(sticker.isDownloaded());
        // The unpacked live sticker must hold a non-empty config.kc in its local folder.
        assertTrue(new File(sticker.getLocalPath(), "config.kc").length() > 0);
    }

    @Test
    public void packageListingAFolderAfterItsFileIsStillUnpacked() throws Exception {
        File cache = AppContext.getContext().getCacheDir();
        File zip = new File(cache, "late-folder.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // The file entry a/x.txt is written before the directory entry "a/", which has no
            // data.
            out.putNextEntry(new java.util.zip.ZipEntry("a/x.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new java.util.zip.ZipEntry("a/"));
        }

        ZipUtils.unzip(zip, new File(cache, "late-folder"));

        // The one-byte file must still come out intact even though its folder entry came second.
        assertEquals(1, new File(cache, "late-folder/a/x.txt").length());
    }

    @Test
    public void missingFileFailsAndLeavesNothingBehind() throws Exception {
        List<String> events = new ArrayList<>();
        // A sticker group name the server has no package for.
        StickerFile file = FilterDownloadUtils.forSticker("NoSuchGroup");
        FilterDownloadUtils.requestDownload(null, file, null, recorder(events), "store", true);
        await(events);

        assertTrue(events.toString(), events.contains("failure") && events.contains("finished false"));
        assertFalse(file.isDownloaded());
        // After the failure the file is neither marked downloaded nor still listed as downloading.
        assertFalse(FilterDownloadUtils.isDownloading(file));
    }
}
