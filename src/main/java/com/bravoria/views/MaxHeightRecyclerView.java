/*
 * Caps the RecyclerView's measured height at the maxHeight attribute, in pixels, when that value
 * is positive.
 */
package com.bravoria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bravoria.call.R;

public class MaxHeightRecyclerView extends RecyclerView {
    /**
     * Stays 0 when attrs is null or in edit mode, and becomes -1 when the attribute is absent;
     * neither value caps the height.
     */
    private int maxHeight;
    private int defaultMaxHeight = -1;

    public MaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
                maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightRecyclerView_maxHeight, defaultMaxHeight);
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's spec is replaced, not combined: with maxHeight 300 and a parent offering
        // exactly 500, the list measures to at most 300.
        if (maxHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, heightSpec);
    }
}
