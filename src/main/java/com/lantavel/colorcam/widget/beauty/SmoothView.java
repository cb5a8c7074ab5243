/*
 * Reuses WhitenView's image flow and only changes the seek bar release: smoothing level is ten
 * times the value.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.utils.ColorSDK;

public class SmoothView extends WhitenView {

    public SmoothView(Context context) {
        super (context);
    }

    @Override
    protected void onSeekBarHandUp(float value) {
        ColorSDK.getInstance().setSmoothLevel(10f * value);
    }

}
