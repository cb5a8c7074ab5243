/*
 * Lays out a BeautyPupilEditView at 720 by 1280 around an all-white 200 by 200 photo and clicks
 * the first entry of its sticker list. It then checks the generated image: the centre pixel turns
 * bluish while a pixel near the corner stays white, so the sticker lands only in the middle.
 * DisplayUtils is initialised before any view is created.
 */
package com.lantavel.colorcam.widget.beauty;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyStickerEditViewTest {

    @Test
    public void aPickedPupilStickerIsBlendedIntoTheMiddleOfThePhoto() {
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        BeautyPupilEditView view = new BeautyPupilEditView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        view.setInputImage(photo);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.beauty_sticker_recycler_view);
        // The list is expected to hold exactly two entries. Clicking child 0 picks a sticker and
        // must mark the view edited.
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertTrue(view.isEdited());

        Bitmap result = view.generateFinalImage();
        int middle = result.getPixel(100, 100);
        // The bundled iris sticker is blue, laid over white at the pupil editor's default alpha.
        assertNotEquals(Color.WHITE, middle);
        // Over white, red and blue both start at 255. Blending a blue sticker pulls red down
        // further than blue, so blue > red holds only where the sticker covers.
        assertTrue(Color.blue(middle) > Color.red(middle));
        // (2, 2) lies near the photo's corner, far from the centred sticker.
        assertEquals(Color.WHITE, result.getPixel(2, 2));
    }
}
