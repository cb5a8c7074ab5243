package com.lantavel.colorcam.tiltshift;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.b.ag;
import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.g;

/**
 * Pairs a Gaussian blur with sigma 10 with TiltShiftFilter, which mixes the blurred and sharp
 * images.
 */
public class TiltShiftGroup extends ag {

    private TiltShiftFilter tiltShiftFilter;

    public static class Settings2 {
        public PointF center;
        public float blurSize;
        public float radius;
    }

    public TiltShiftGroup() {
        super();
        tiltShiftFilter = new TiltShiftFilter();
        a(new GaussianBlurFilter(10));
        a(tiltShiftFilter);
    }

    @Override
    public b_2.a_2 a(b_2.a_2 textureInfo) {
        tiltShiftFilter.b(textureInfo.b());
        tiltShiftFilter.b(g.a(2));
        return super.a(textureInfo);
    }

    public void applySettings(Settings2 settings) {
        // A null center leaves the previous center in place, which starts at (0.5, 0.5).
        if (settings.center != null) {
            setCenter(settings.center.x, settings.center.y);
        }
        // Blur size and radius are always applied, so a Settings2 whose floats were never set
        // sends 0 for both.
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
