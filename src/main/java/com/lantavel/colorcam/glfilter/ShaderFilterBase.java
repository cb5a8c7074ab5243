package com.lantavel.colorcam.glfilter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

/**
 * A fragment shader that blends each pixel with one solid colour, the vec4 uniform "overlay"
 * (normalised RGBA).
 */
public class ShaderFilterBase extends OpenGlFilter {

    /**
     * Helpers for the non-separable blend modes: lum is the Rec. 601 luminance; setLum moves a
     * colour to a luminance and clips it back into 0..1 keeping that luminance; setSat gives a
     * colour the saturation (max - min) of another while keeping its hue.
     */
    static final String BLEND_FUNCTIONS = " mediump float lum(mediump vec3 c) {\n" +
            "     return dot(c, vec3(0.3, 0.59, 0.11));\n" +
            " }\n" +
            " mediump vec3 clipColor(mediump vec3 c) {\n" +
            "     mediump float l = lum(c);\n" +
            "     mediump float n = min(min(c.r, c.g), c.b);\n" +
            "     mediump float x = max(max(c.r, c.g), c.b);\n" +
            "     if (n < 0.0) {\n" +
            "         c = l + ((c - l) * l) / (l - n);\n" +
            "     }\n" +
            "     if (x > 1.0) {\n" +
            "         c = l + ((c - l) * (1.0 - l)) / (x - l);\n" +
            "     }\n" +
            "     return c;\n" +
            " }\n" +
            " mediump vec3 setLum(mediump vec3 c, mediump float l) {\n" +
            "     return clipColor(c + (l - lum(c)));\n" +
            " }\n" +
            " mediump float sat(mediump vec3 c) {\n" +
            "     return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b);\n" +
            " }\n" +
            " mediump vec3 setSat(mediump vec3 c, mediump float s) {\n" +
            "     mediump float n = min(min(c.r, c.g), c.b);\n" +
            "     mediump float x = max(max(c.r, c.g), c.b);\n" +
            "     if (x > n) {\n" +
            "         return (c - n) * s / (x - n);\n" +
            "     }\n" +
            "     return vec3(0.0);\n" +
            " }\n";

    private final float[] overlay;
    private int overlayLocation;

    public ShaderFilterBase(String fragmentShader, float[] overlay) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        this.overlay = overlay;
    }

    @Override
    protected void onInit() {
        super.onInit();
        overlayLocation = GLES20.glGetUniformLocation(getProgram(), "overlay");
        setFloatVec4(overlayLocation, overlay);
    }
}
