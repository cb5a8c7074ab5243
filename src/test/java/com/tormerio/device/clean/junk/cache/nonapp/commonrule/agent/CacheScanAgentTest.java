/*
 * Runs the common-rule junk scan and clean against files written under Robolectric's external
 * storage directory, then opens the junk result page. setUp writes one file for each of the cache,
 * log, thumbnail and temp rules, plus one unmatched photo, and makes JunkService bindable. The
 * scan helper starts a CacheScanAgent and advances the main looper until its observer receives the
 * results by group. The first test passes every found cache to a CacheCleanAgent and checks that
 * those files are gone while the photo remains. The second test limits the scan to the log group.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import android.os.Environment;
import android.view.View;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.CommonRuleCallbacks;
import com.tormerio.device.clean.junk.cache.nonapp.commonrule.HSCommonFileCache;
import com.tormerio.device.clean.junk.service.JunkService;
import com.tormerio.feature.resultpage.ResultPageActivity;
import com.tormerio.keyboardutils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.tormerio.device.clean.memory.CleanTestSupport.bindable;
import static com.tormerio.device.clean.memory.CleanTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CacheScanAgentTest {

    private File root;

    @Before
    public void setUp() throws IOException {
        root = Environment.getExternalStorageDirectory();
        // Each file gets a different size, so a result can be tied to its file by getSize, as with
        // this 300-byte cache entry.
        make("Android/data/com.example.game/cache/level.bin", 300);
        make("Download/app.log", 100);
        make("DCIM/.thumbnails/1.jpg", 200);
        make("Download/setup.tmp", 50);
        make("Download/photo.jpg", 400);     // no rule takes it
        // Registers JunkService's binder with Robolectric so that binding to the service succeeds
        // during the scan and the clean.
        bindable(JunkService.class);
    }

    private void make(String path, int size) throws IOException {
        File file = new File(root, path);
        // mkdirs creates any missing folders. Its return value is not checked, because an existing
        // folder works too.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private Map<String, List<HSCommonFileCache>> scan(List<String> groups) {
        AtomicReference<Map<String, List<HSCommonFileCache>>> found = new AtomicReference<>();
        CacheScanAgent agent = new CacheScanAgent();
        agent.addListener(new CommonRuleCallbacks.ScanObserver() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgressUpdated(int progress, int count, HSCommonFileCache cache) {
            }

            @Override
            public void onSucceeded(Map<String, List<HSCommonFileCache>> resultsByGroup, long timeConsumption) {
                found.set(resultsByGroup);
            }

            @Override
            public void onFailed(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        }, null);
        // A null group list scans every group, as the first test shows by getting four groups
        // back. A list limits the scan to the groups it names.
        agent.start(false, groups, 0);
        // runUntil advances the main looper in 50 ms steps until the observer has stored the map,
        // and fails after 10 s.
        runUntil(() -> found.get() != null);
        return found.get();
    }

    @Test
    public void scanFindsTheCommonRuleCachesAndCleanRemovesThem() {
        Map<String, List<HSCommonFileCache>> found = scan(null);
        // The four groups are cache, log, thumbnail and temp, with one file each. photo.jpg adds
        // no entry.
        assertEquals(4, found.size());
        // The cache group's only entry is level.bin, recognised by its 300-byte size.
        assertEquals(300, found.get(JunkService.GROUP_CACHE).get(0).getSize());
        assertEquals(new File(root, "Download/app.log").getAbsolutePath(), found.get(JunkService.GROUP_LOG).get(0).getPath());
        assertEquals(1, found.get(JunkService.GROUP_THUMBNAIL).size());
        assertEquals(1, found.get(JunkService.GROUP_TEMP).size());

        List<HSCommonFileCache> all = new ArrayList<>();
        for (List<HSCommonFileCache> group : found.values()) {
            all.addAll(group);
        }
        AtomicReference<List<HSCommonFileCache>> cleaned = new AtomicReference<>();
        new CacheCleanAgent().start(all, new CommonRuleCallbacks.CleanListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgressUpdated(int progress, int count, HSCommonFileCache cache) {
            }

            @Override
            public void onSucceeded(List<HSCommonFileCache> cleanedFileCaches, long timeConsumption) {
                cleaned.set(cleanedFileCaches);
            }

            @Override
            public void onFailed(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        }, null);
        runUntil(() -> cleaned.get() != null);
        // All four handed-over caches must be reported as cleaned, and each file must be gone from
        // disk.
        assertEquals(4, cleaned.get().size());
        for (HSCommonFileCache cache : all) {
            assertFalse(cache.getPath(), new File(cache.getPath()).exists());
        }
        assertTrue(new File(root, "Download/photo.jpg").exists());

        // The page is opened with RESULT_JUNK and "650 B", the total of the four cleaned files:
        // 300 + 100 + 200 + 50 = 650.
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class,
                ResultPageActivity.newIntent(RuntimeEnvironment.getApplication(), ResultPageActivity.RESULT_JUNK, "650 B")).setup().get();
        // runUntil keeps advancing the looper clock, so any delayed step that reveals the result
        // panel gets to run.
        runUntil(() -> page.findViewById(R.id.result_page_result_ll).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scanOfRequestedGroupsTakesOnlyThoseGroups() {
        Map<String, List<HSCommonFileCache>> found = scan(Collections.singletonList(JunkService.GROUP_LOG));
        // Only the log group's key comes back, with no entries for the other groups.
        assertEquals(Collections.singleton(JunkService.GROUP_LOG), found.keySet());
    }
}
