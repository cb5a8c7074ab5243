/*
 * Chains a Gaussian blur into a TiltShiftFilter and gives that filter the group's own input
 * texture as its second input. The output therefore mixes the unblurred input with the blurred
 * result according to distance from a centre. applySettings forwards a Settings2 object to the
 * final filter.
 */
package com.lantavel.colorcam.tiltshift;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class TiltShiftGroup extends GPUImageFilterGroup {

    private TiltShiftFilter tiltShiftFilter;

    public static class Settings2 {
        public PointF center;
        public float blurSize;
        public float radius;
    }

    public TiltShiftGroup() {
        super();
        tiltShiftFilter = new TiltShiftFilter();
        // Sigma 10 yields 22 taps per side, which fold into 11 samples.
        addFilter(new GaussianBlurFilter(10));
        addFilter(tiltShiftFilter);
    }

    @Override
    public ImageTexture.TextureInfo process(ImageTexture.TextureInfo textureInfo) {
        tiltShiftFilter.setSecondTexture(textureInfo.getTextureId());
        tiltShiftFilter.setSecondTextureRotation(Rotation.fromInt(2));
        return super.process(textureInfo);
    }

    public void applySettings(Settings2 settings) {
        // A null centre keeps the filter's current centre. blurSize and radius are always applied,
        // so a field left unset sends 0.
        if (settings.center != null) {
            setCenter(settings.center.x, settings.center.y);
        }
        setBlurSize(settings.blurSize);
        setRadius(settings.radius);
    }

    private void setBlurSize(float size) {
        tiltShiftFilter.setBlurSize(size);
    }

    private void setCenter(float x, float y) {
        tiltShiftFilter.setCenter(x, y);
    }

    private void setRadius(float radius){
        tiltShiftFilter.setRadius(radius);
    }
}
