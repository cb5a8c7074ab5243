package com.lantavel.colorcam.engine.edit.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFadeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * Turns an adjust slider value into the parameter of the slider's filter. Brightness, contrast,
 * temperature and saturation sliders run -100..100, vignette, sharpen and fade 0..100; 0 always
 * leaves the image unchanged. Another filter type is left alone.
 */
public class AdjustFilterApplier {

    private final GPUImageFilter filter;

    public AdjustFilterApplier(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * For example brightness 100 adds 0.25 to each channel, contrast -100 halves it and
     * saturation 100 doubles it.
     */
    public void setValue(int value) {
        float fraction = value / 100f;
        if (filter instanceof GPUImageBrightnessFilter) {
            ((GPUImageBrightnessFilter) filter).setBrightness(0.25f * fraction);
        } else if (filter instanceof GPUImageContrastFilter) {
            ((GPUImageContrastFilter) filter).setContrast(1f + 0.5f * fraction);
        } else if (filter instanceof GPUImageVignetteFilter) {
            ((GPUImageVignetteFilter) filter).setVignette(fraction);
        } else if (filter instanceof GPUImageWhiteBalanceFilter) {
            ((GPUImageWhiteBalanceFilter) filter).setTemperature(fraction);
        } else if (filter instanceof GPUImageSaturationFilter) {
            ((GPUImageSaturationFilter) filter).setSaturation(1f + fraction);
        } else if (filter instanceof GPUImageSharpenFilter) {
            ((GPUImageSharpenFilter) filter).setSharpness(2f * fraction);
        } else if (filter instanceof GPUImageFadeFilter) {
            ((GPUImageFadeFilter) filter).setFade(fraction);
        }
    }
}
