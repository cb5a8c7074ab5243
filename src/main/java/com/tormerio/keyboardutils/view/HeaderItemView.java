package com.tormerio.keyboardutils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame shown as the first item of a horizontal list (a header entry).
 */
public class HeaderItemView extends FrameLayout {

    public HeaderItemView(Context context) {
        super(context);
    }

    public HeaderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
