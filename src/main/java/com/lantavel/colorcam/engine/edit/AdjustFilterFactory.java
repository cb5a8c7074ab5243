/*
 * Builds the GPU filter behind each adjust slider, set to its neutral value. AdjustFilterApplier
 * then moves that parameter to the slider's value. CropImageView chains the filters built here for
 * every slider whose value is not 0.
 */
package com.lantavel.colorcam.engine.edit;

import android.content.Context;

import com.lantavel.colorcam.engine.edit.adjust.AdjustType;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFadeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * Makes the filter behind each adjust slider, set to leave the image unchanged; an
 * AdjustFilterApplier then moves it to the slider's value.
 */
public class AdjustFilterFactory {

    /**
     * Each starting parameter equals what AdjustFilterApplier sets for slider value 0. That is 0
     * for brightness, vignette, temperature, sharpen and fade, and 1 for contrast and saturation,
     * so a fresh filter leaves the image as it is.
     */
    public static GPUImageFilter createFilter(Context context, AdjustType type) {
        switch (type) {
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0f);
            case CONTRAST:
                return new GPUImageContrastFilter(1f);
            case VIGNETTE:
                return new GPUImageVignetteFilter(0f);
            case WHITE_BALANCE:
                return new GPUImageWhiteBalanceFilter(0f);
            case SATURATION:
                return new GPUImageSaturationFilter(1f);
            case SHARPEN:
                return new GPUImageSharpenFilter(0f);
            case FADE:
                return new GPUImageFadeFilter(0f);
            default:
                // A type without a case above yields null.
                return null;
        }
    }
}
