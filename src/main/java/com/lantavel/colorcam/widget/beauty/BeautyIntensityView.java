/*
 * A beauty edit screen whose toolbar is a single centred CustomSeekBar. The bar's callbacks pass
 * the seek bar progress divided by its max to two empty hooks, onSeekBarProgressChanged and
 * onSeekBarHandUp, for subclasses to fill. The compare button is disabled when progress reaches 0
 * and enabled again on each release. The base class applies no effect, so generateFinalImage
 * returns the displayed image.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.CustomSeekBar;

public class BeautyIntensityView extends BaseImageEditView {

    private CustomSeekBar seekBar;

    public BeautyIntensityView(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {

    }

    @Override
    protected void onInputImage(Bitmap bitmap) {

    }

    @Override
    public Bitmap generateFinalImage() {
        // Subclasses that render an effect must override this, since here it returns the image
        // unchanged.
        return getDisplayImage();
    }

    @Override
    protected void onConstructToolbar(RelativeLayout bottomLayout) {
        View bottomContainer = LayoutInflater.from(getContext()).inflate(R.layout.layout_beauty_intensity, bottomLayout, true);
        ((RelativeLayout.LayoutParams) bottomContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        seekBar = (CustomSeekBar) bottomContainer.findViewById(R.id.seek_bar_beauty);
        seekBar.setOnProgressChangedListener(new CustomSeekBar.ProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress, float mindProgressCorner) {
                // Reads the progress from the seek bar itself, not from the callback argument.
                onSeekBarProgressChanged(seekBar.getProgress() / seekBar.getMax());
                // At zero strength the image is unchanged, so comparing would show no difference.
                if (seekBar.getProgress() == 0) {
                    disableCompareButton();
                }
            }

            @Override
            public void getProgressOnActionUp(int progress, float mindProgressCorner) {
                onSeekBarHandUp(seekBar.getProgress() / seekBar.getMax());
                // Enables compare after every release, whatever value the bar has.
                enableCompareButton();
            }

            @Override
            public void getProgressOnFinally(int progress, float mindProgressCorner) {

            }
        });
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout overlayContainer) {

    }

    protected void onSeekBarProgressChanged(float progress) {

    }

    protected void onSeekBarHandUp(float progress) {

    }

    /**
     * The same ratio the listener passes to the hooks, read on demand, for example when compare
     * ends.
     */
    protected float getSeekBarProgress() {
        return seekBar.getProgress() / seekBar.getMax();
    }
}
