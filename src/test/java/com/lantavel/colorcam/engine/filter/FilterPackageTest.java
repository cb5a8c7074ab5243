/*
 * Checks how FilterPackage reads a package folder's config.kc JSON into a chain of GPUImage
 * filters. makePackage writes the config and a 16 x 8 lookup.png into a fresh temporary folder.
 * The constructor turns the effects list, in order, into a GPUImageFilterGroup and reads the
 * require_feature flags. It deletes the folder when the config is missing, cannot be parsed, or
 * names an effect type it cannot build. setFilterEffect and restoreFilterEffect swap the chain's
 * "filter" entry in place.
 */
package com.lantavel.colorcam.engine.filter;

import android.graphics.Bitmap;

import com.lantavel.colorcam.engine.filter.beauty.BeautyLevelFilter;
import com.lantavel.colorcam.engine.filter.beauty.ImageFileFilter;
import com.lantavel.colorcam.engine.filter.beauty.MegviiBeautyFilter;
import com.tormerio.app.framework.AppContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterPackageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File makePackage(String config) throws IOException {
        File dir = temp.newFolder("pkg");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.kc"))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        // The 16 x 8 size is what the lookup assertions check, to prove this file was the one
        // decoded.
        Bitmap lookup = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "lookup.png"))) {
            lookup.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return dir;
    }

    @Test
    public void packageBuildsItsEffectChainAndSwapsTheFilter() throws IOException {
        // Three effects, in order: a beauty level, a filter entry with one lookup image, and
        // advanced beauty asking for blink, open-mouth and a third feature name.
        File dir = makePackage("{\"effects\": ["
                + "{\"type\": \"basic_beauty\", \"level\": 3},"
                + "{\"type\": \"filter\", \"filters\": [{\"type\": \"lookup\", \"image\": \"lookup.png\"}]},"
                + "{\"type\": \"advanced_beauty\", \"enlarge_eye\": 10, \"shrink_face\": 5,"
                + " \"require_feature\": [\"blink_detect\", \"open_mouth_detect\", \"wink\"]}]}");

        FilterPackage filterPackage = new FilterPackage(dir.getPath(), "cat");

        List<GPUImageFilter> chain = ((GPUImageFilterGroup) filterPackage.getCombinedEffect()).getFilters();
        // Each effects item gives one chain entry: the "filter" item with its single lookup
        // becomes one ImageFileFilter, not a nested group.
        assertEquals(3, chain.size());
        assertTrue(chain.get(0) instanceof BeautyLevelFilter);
        ImageFileFilter lookup = (ImageFileFilter) chain.get(1);
        assertEquals(16, lookup.getBitmap().getWidth());
        assertEquals(8, lookup.getBitmap().getHeight());
        assertTrue(chain.get(2) instanceof MegviiBeautyFilter);
        assertTrue(filterPackage.isBlinkDetect());
        assertTrue(filterPackage.isOpenMouthDetect());
        // Raise-eyebrow was not listed in require_feature, so it stays false.
        assertFalse(filterPackage.isRaiseEyebrowDetect());

        // The "filter" entry is the one swapped out for the user's filter and put back later.
        OpenGlFilter userFilter = new OpenGlFilter();
        filterPackage.setFilterEffect(userFilter);
        chain = ((GPUImageFilterGroup) filterPackage.getCombinedEffect()).getFilters();
        // The user filter takes index 1 and the size stays 3, so the swap replaces the entry
        // rather than inserting one.
        assertSame(userFilter, chain.get(1));
        assertEquals(3, chain.size());

        filterPackage.restoreFilterEffect();
        chain = ((GPUImageFilterGroup) filterPackage.getCombinedEffect()).getFilters();
        // Restoring puts back the same ImageFileFilter object, and the folder of a package that
        // loaded is kept.
        assertSame(lookup, chain.get(1));
        assertTrue(dir.exists());
    }

    @Test
    public void packageWithAnEffectItCannotBuildIsDeleted() throws IOException {
        // "hologram" is a type the package cannot build, while the basic_beauty entry before it
        // can.
        File dir = makePackage("{\"effects\": [{\"type\": \"basic_beauty\", \"level\": 2}, {\"type\": \"hologram\"}]}");

        FilterPackage filterPackage = new FilterPackage(dir.getPath(), "broken");

        assertFalse(dir.exists());
        // Without a "filter" entry there is nothing to swap; the chain keeps the built effect.
        filterPackage.setFilterEffect(new OpenGlFilter());
        // The basic_beauty effect built before the failure stays in the chain, so the count is 1
        // even after setFilterEffect.
        assertEquals(1, ((GPUImageFilterGroup) filterPackage.getCombinedEffect()).getFilterCount());
    }

    @Test
    public void packageWithUnreadableConfigIsDeleted() throws IOException {
        // The JSON lacks its closing bracket and brace, so parsing fails.
        File dir = makePackage("{\"effects\": [{\"type\": \"basic_beauty\", \"level\": 2}");

        FilterPackage filterPackage = new FilterPackage(dir.getPath(), "truncated");

        assertFalse(dir.exists());
        // With nothing parsed, getCombinedEffect still returns a group, but an empty one.
        assertEquals(0, ((GPUImageFilterGroup) filterPackage.getCombinedEffect()).getFilterCount());
    }

    @Test
    public void packageWithoutConfigIsDeleted() throws IOException {
        File dir = temp.newFolder("empty");
        // The stray file makes the folder non-empty, so deleting it has to remove its contents
        // too.
        new File(dir, "leftover.png").createNewFile();

        new FilterPackage(dir.getPath(), "empty");

        assertFalse(dir.exists());
    }
}
