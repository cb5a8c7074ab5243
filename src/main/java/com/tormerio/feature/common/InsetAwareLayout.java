/*
 * Children are placed in two passes. FrameLayout's own layout first puts every child inside the
 * padding taken from the window insets. onLayout then moves each visible child flagged
 * ignoreInsets to a corner of the full bounds. The layout-params overrides give children
 * ExtendedLayoutParams, the only kind the second pass reads.
 */
package com.tormerio.feature.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its children clear of the system bars: the window insets become its
 * padding. A child whose ExtendedLayoutParams say ignoreInsets is placed against the full bounds
 * instead (by its gravity), e.g. a view drawn behind the navigation bar.
 */
public class InsetAwareLayout extends FrameLayout {

    public InsetAwareLayout(Context context) {
        this(context, null);
    }

    public InsetAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returning true marks the insets as consumed.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The normal layout first places every child within the padding; the loop below redoes
        // only the flagged ones.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (child.getVisibility() == GONE || !(params instanceof ExtendedLayoutParams)
                    || !((ExtendedLayoutParams) params).ignoreInsets) {
                continue;
            }
            int gravity = ((ExtendedLayoutParams) params).gravity;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The child goes to the far edge only when the masked gravity is RIGHT or BOTTOM; any
            // other value, center included, puts it at 0. With a width of 1080 and a 200-wide
            // child, RIGHT gives a left edge of 880.
            int childLeft = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? width - childWidth : 0;
            int childTop = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - childHeight : 0;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ExtendedLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ExtendedLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ExtendedLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only the width and height are carried over; the gravity and margins of the given params
        // are dropped.
        return new ExtendedLayoutParams(p.width, p.height);
    }

    public static class ExtendedLayoutParams extends FrameLayout.LayoutParams {

        /** Placed against the full bounds, under the system bars. */
        public boolean ignoreInsets;

        /**
         * ignoreInsets is not read from the XML attributes here, so it stays false until code sets
         * it.
         */
        public ExtendedLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ExtendedLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
