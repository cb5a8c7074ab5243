/*
 * Checks that rotate, flip and crop edits on a CropImageView are committed or dropped through
 * EditMenuFactory.EditState. Each test builds a 200 x 100 two-colour bitmap with photo(), wraps it
 * in a 400 x 400 view with view(), and gives the same bitmap to a fresh EditState. A menu-shown
 * call comes before each view edit, and applyChanges or discardChanges follows it, so the state
 * sees one pending edit at a time.
 */
package com.lantavel.colorcam.engine.edit.cropper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.lantavel.colorcam.engine.edit.EditMenuFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {

    /** 200 x 100: left half red, right half blue. */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Columns 0 to 99 are red and 100 to 199 blue, so the side each colour lands on
                // after a turn or flip shows which transform ran.
                bitmap.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
            }
        }
        return bitmap;
    }

    private static CropImageView view(Bitmap bitmap) {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out at 400 x 400 before the bitmap is set, as it would be
        // on screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        view.setImgBitmap(bitmap);
        return view;
    }

    @Test
    public void rotateAndCropThroughEditStateGiveTheCroppedUprightImage() {
        Bitmap source = photo();
        CropImageView view = view(source);
        EditMenuFactory.EditState state = new EditMenuFactory.EditState();
        state.setSourceBitmap(source);

        state.onRotateMenuShown();
        view.rotate(90);
        state.applyChanges(view);
        Bitmap rotated = view.getOriginBitmap();
        // A 90 degree turn swaps the sides: 200 x 100 becomes 100 x 200.
        assertEquals(100, rotated.getWidth());
        assertEquals(200, rotated.getHeight());
        // Turned clockwise: the red left half is now on top.
        assertEquals(Color.RED, rotated.getPixel(50, 20));
        // Row 180 lies in the lower half, where the blue right half ended up.
        assertEquals(Color.BLUE, rotated.getPixel(50, 180));
        assertEquals(90, state.rotation);

        state.onCropMenuShown();
        view.setAspectRatio(1, 1);
        state.applyChanges(view);
        Bitmap cropped = view.getOriginBitmap();
        // A 1:1 ratio on the 100 x 200 upright image gives the largest square that fits, 100 x
        // 100.
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertSame(cropped, state.getCropImage());
        assertTrue(state.hasAppliedEdits());
        // Once applyChanges has run, the crop counts as an applied edit and nothing is left
        // unsaved.
        assertFalse(state.hasUnsavedChanges());
    }

    @Test
    public void discardDropsAPendingFlip() {
        Bitmap source = photo();
        CropImageView view = view(source);
        EditMenuFactory.EditState state = new EditMenuFactory.EditState();
        state.setSourceBitmap(source);

        state.onRotateMenuShown();
        view.flipHorizontal();
        // Before the discard, the pending flip already shows in getCroppedImage: the blue right
        // half now sits on the left, at (10, 10).
        assertEquals(Color.BLUE, view.getCroppedImage(0, 0).getPixel(10, 10));
        state.discardChanges(view);
        // Discarding hands back the very source bitmap object, not an equal copy.
        assertSame(source, view.getCroppedImage(0, 0));
        assertFalse(state.hasAppliedEdits());
    }

    @Test
    public void flipsToggleAndAccumulateRotationModulo360() {
        Bitmap source = photo();
        CropImageView view = view(source);
        EditMenuFactory.EditState state = new EditMenuFactory.EditState();
        state.setSourceBitmap(source);
        for (int i = 0; i < 2; i++) {
            state.onRotateMenuShown();
            view.rotate(270);
            view.flipVertical();
            state.applyChanges(view);
        }
        // Two rounds of 270 degrees make 540, which wraps to 180. The two vertical flips cancel,
        // so flipVertical ends false.
        assertEquals(180, state.rotation);
        assertFalse(state.flipVertical);
    }
}
