/*
 * Checks which FilterInfo values FilterFactory.createEffect turns into an effect. A lookup filter
 * whose image file sits at its own lookup path becomes an ImageFileFilter holding that bitmap,
 * while the other inputs tried here, null included, give null.
 */
package com.lantavel.colorcam.engine.filter;

import android.graphics.Bitmap;

import com.lantavel.colorcam.engine.filter.beauty.ImageFileFilter;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterFactoryTest {

    @Test
    public void downloadedLookupFilterBecomesALookupEffect() throws IOException {
        FilterInfo info = new FilterInfo("autumn");
        // The PNG is written to the path the FilterInfo itself reports, so the factory finds it
        // there as it would a downloaded one; mkdirs creates any missing folders first.
        File lookupFile = new File(info.getLookupFilePath());
        lookupFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(lookupFile)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ImageFileFilter effect = (ImageFileFilter) FilterFactory.createEffect(info);

        // A matching 64 x 32 size shows the effect's bitmap was decoded from the file written
        // above.
        assertEquals(64, effect.getBitmap().getWidth());
        assertEquals(32, effect.getBitmap().getHeight());
    }

    @Test
    public void onlyLookupTypeMakesAnEffect() {
        assertNull(FilterFactory.createEffect(new FilterInfo("original")));
        // Neither the "original" filter built from a name nor the filter built from an int is a
        // lookup type, so both give null.
        assertNull(FilterFactory.createEffect(new FilterInfo(1)));
        assertNull(FilterFactory.createEffect(null));
    }
}
