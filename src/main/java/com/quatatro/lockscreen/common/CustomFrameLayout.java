/*
 * A FrameLayout whose height follows its width. It reads a float ratio from its XML attributes
 * once, at construction. When measuring with an exact width, it forces an exact height of width
 * times ratio before handing off to FrameLayout. Otherwise the parent's measure specs pass through
 * unchanged.
 */
package com.quatatro.lockscreen.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tormerio.keyboardutils.R;

public class CustomFrameLayout extends FrameLayout {

    private float ratio;

    public CustomFrameLayout(Context context) {
        this(context, null);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout);
        // Defaults to 1, which makes the layout square when the attribute is absent.
        ratio = typedArray.getFloat(R.styleable.CustomFrameLayout_lengthWidthRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // The cast truncates toward zero: width 300 with ratio 1.5 gives 450, and 300 with
            // 0.333 gives 99.
            int height = (int) (width * ratio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
