/*
 * View that refuses to take up space or be shown: it rewrites any layout params to 0 by 0 and
 * turns every visibility request into GONE.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class InoperableView extends View {
    public InoperableView(Context context) {
        this(context, null);
    }

    public InoperableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InoperableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Modifies the caller's params object itself before handing it on.
        params.width = 0;
        params.height = 0;
        super.setLayoutParams(params);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0, so View's default measuring falls back to the
        // suggested minimum size.
        super.onMeasure(0, 0);
    }
}
