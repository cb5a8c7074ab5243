/*
 * Builds a GPU filter from a FilterInfo; only type 0 produces one, an ImageFileFilter loaded from
 * the filter's lookup image URI.
 */
package com.lantavel.colorcam.engine.filter;

import com.lantavel.colorcam.engine.filter.beauty.ImageFileFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterFactory {

    public static GPUImageFilter createEffect(FilterInfo filterInfo) {
        // A null info or any type other than 0 yields null, so callers must handle a missing
        // effect.
        if (filterInfo == null) {
            return null;
        }

        GPUImageFilter effect = null;
        switch (filterInfo.getType()) {
            case 0:
                effect = new ImageFileFilter();
                ((ImageFileFilter) effect).loadFromPath(filterInfo.getLookupImageUri());
                break;

        }
        return effect;
    }

}
