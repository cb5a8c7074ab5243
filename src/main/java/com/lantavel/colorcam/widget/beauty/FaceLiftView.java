/*
 * Creates its own MegviiBeautyFilter and maps the intensity alpha to a jaw-slim level by
 * multiplying by 20 and truncating, so 0.5 gives 10 and 0.96 gives 19.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;

import com.lantavel.colorcam.engine.filter.beauty.MegviiBeautyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FaceLiftView extends BeautyIntensityFilterView {
    private static final int MAX_LEVEL = 20;

    public FaceLiftView(Context context) {
        super(context);
    }

    @Override
    protected GPUImageFilter constructFilter() {
        return new MegviiBeautyFilter(getContext());
    }

    @Override
    protected void adjustFilter(float alpha) {
        ((MegviiBeautyFilter) getFilter()).setJawSlimLevel((int) (alpha * MAX_LEVEL));
    }
}
