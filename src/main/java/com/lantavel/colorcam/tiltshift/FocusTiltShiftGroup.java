/*
 * Builds a two-stage GPU filter chain in which a fixed Gaussian blur feeds a FocusTiltShiftFilter,
 * and that filter also receives the group's own input texture as its second input. A FocusSettings
 * object is forwarded field by field to that final filter. process must run for each frame so that
 * the second texture tracks the current input.
 */
package com.lantavel.colorcam.tiltshift;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class FocusTiltShiftGroup extends GPUImageFilterGroup {

    private FocusTiltShiftFilter blurFilter;

    public static class Focus {
        public float rangeStart;
        public float rangeEnd;
        public float falloff;
    }
    public static class FocusSettings {
        public Focus focus;
        public PointF center;
        public float blurSize;
        public float radius;
    }

    public FocusTiltShiftGroup() {
        super(null);
        // Kept in a field so that process and the setters can reach this last stage after it has
        // been added to the chain.
        blurFilter = new FocusTiltShiftFilter();
        addFilter(new GaussianBlurFilter(10));
        addFilter(blurFilter);
    }

    @Override
    public ImageTexture.TextureInfo process(ImageTexture.TextureInfo textureInfo) {
        blurFilter.setSecondTexture(textureInfo.getTextureId());
        blurFilter.setSecondTextureRotation(Rotation.fromInt(2));
        return super.process(textureInfo);
    }

    /**
     * Both focus and center are dereferenced directly, so each must be non-null. Every call pushes
     * all four values.
     */
    public void applySettings(FocusSettings settings) {
        applyFocus(settings.focus);
        setCenter(settings.center.x, settings.center.y);
        setBlurSize(settings.blurSize);
        setRadius(settings.radius);
    }

    private void applyFocus(Focus focus){
        blurFilter.setFocus(focus.rangeStart, focus.rangeEnd, focus.falloff);
    }

    private void setCenter(float x, float y) {
        blurFilter.setCenter(x, y);
    }

    private void setBlurSize(float size) {
        blurFilter.setBlurSize(size);
    }

    private void setRadius(float size) {
        blurFilter.setRadius(size);
    }
}
