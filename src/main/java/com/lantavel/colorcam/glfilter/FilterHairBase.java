package com.lantavel.colorcam.glfilter;

import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

/**
 * First step of hair colouring: turns the pixel into its luminance and stretches the contrast
 * around mid grey by 1.2, so the soft-light colour that follows tints the strands evenly while
 * keeping their highlights and shadows.
 */
public class FilterHairBase extends OpenGlFilter {
    public FilterHairBase() {
        super(NO_FILTER_VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump float luminance = dot(base.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "     mediump float stretched = clamp((luminance - 0.5) * 1.2 + 0.5, 0.0, 1.0);\n" +
                "     gl_FragColor = vec4(vec3(stretched), base.a);\n" +
                " }");
    }
}
