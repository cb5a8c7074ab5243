package com.tormerio.keyboardutils.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for guide animations: an animated drawable it is given starts playing at once.
 */
public class HSGifImageView extends ImageView {

    public HSGifImageView(Context context) {
        super(context);
    }

    public HSGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
