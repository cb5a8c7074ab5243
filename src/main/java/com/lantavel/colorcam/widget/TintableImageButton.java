package com.lantavel.colorcam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose icon is tinted through setColorFilter (the home navigation bar fades its
 * icons with it).
 */
public class TintableImageButton extends ImageButton {

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
