/*
 * Checks that TemplateRenderer.renderThumbnail draws the piece outlines of a template into a PNG.
 * The test builds layout_p3_001 (three shapes) and renders its thumbnail. It then decodes the file
 * from the thumbnail path and reads the alpha of chosen pixels: opaque on the lines and the frame,
 * transparent inside the pieces.
 */
package com.lantavel.colorcam.collage.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lantavel.colorcam.collage.model.Template;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateRendererTest {

    @Test
    public void thumbnailShowsThePieceOutlinesOfTheTemplate() throws Exception {
        // This test sets no application class, so the static context is assigned by hand before
        // the template is built.
        AppContext.context = RuntimeEnvironment.getApplication();
        // Three pieces: the left half, and the right half split top and bottom.
        Template template = new Template("layout_p3_001");
        assertEquals(3, template.shapes.size());

        TemplateRenderer.renderThumbnail(template);

        File file = new File(template.getThumbnailPath());
        assertTrue(file.getPath(), file.getPath().endsWith("collageTemplates/layout_p3_001.png"));
        Bitmap thumbnail;
        try (FileInputStream in = new FileInputStream(file)) {
            thumbnail = BitmapFactory.decodeStream(in);
        }
        assertEquals(96, thumbnail.getWidth());
        // The middle line at x 48, the right half's split at y 48, and empty cells.
        assertEquals(0xff, thumbnail.getPixel(48, 20) >>> 24);
        assertEquals(0xff, thumbnail.getPixel(72, 48) >>> 24);
        // (24, 48) is inside the left piece and (72, 24) is inside the top-right piece, so both
        // must be fully transparent.
        assertEquals(0, thumbnail.getPixel(24, 48) >>> 24);
        assertEquals(0, thumbnail.getPixel(72, 24) >>> 24);
        // The frame border.
        assertEquals(0xff, thumbnail.getPixel(1, 48) >>> 24);
    }
}
