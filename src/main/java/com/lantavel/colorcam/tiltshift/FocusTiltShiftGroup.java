package com.lantavel.colorcam.tiltshift;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.b.ag;
import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.g;

public class FocusTiltShiftGroup extends ag {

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
        blurFilter = new FocusTiltShiftFilter();
        // This is the same sigma-10 blur as in TiltShiftGroup, giving 22 taps on each side.
        a(new GaussianBlurFilter(10));
        a(blurFilter);
    }

    @Override
    public b_2.a_2 a(b_2.a_2 textureInfo) {
        blurFilter.b(textureInfo.b());
        blurFilter.b(g.a(2));
        return super.a(textureInfo);
    }

    /**
     * Unlike TiltShiftGroup, there is no null check here. A null focus throws NullPointerException
     * before anything is applied. A null center throws after the focus is already set.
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
