package com.lantavel.colorcam.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view of the slim editor: the image fitted in the middle; its image matrix maps bitmap
 * pixels to the view.
 */
public class BeautyImageView extends AppCompatImageView {

    public BeautyImageView(Context context) {
        this(context, null);
    }

    public BeautyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
