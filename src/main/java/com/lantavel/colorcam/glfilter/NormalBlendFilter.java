/*
 * Normal (source-over) blend: the shader lays the overlay color over the texture pixel. Each
 * channel takes overlay·overlay.a plus base·base.a·(1 − overlay.a), and alpha takes overlay.a plus
 * base.a·(1 − overlay.a).
 */
package com.lantavel.colorcam.glfilter;

public class NormalBlendFilter extends ShaderFilterBase {
    public NormalBlendFilter(float[] float4) {
        // For example, an overlay of (1, 0, 0, 0.25) on an opaque blue pixel (0, 0, 1, 1) gives r
        // = 0.25, g = 0, b = 0.75 and a = 0.25 + 0.75 = 1. A translucent base pixel adds
        // proportionally less color, because its color is scaled by its own alpha.
        super(
                "varying highp vec2 textureCoordinate;\n"
                        + " \n"
                        + " uniform sampler2D inputImageTexture;\n"
                        + " uniform mediump vec4 overlay;\n"
                        + " \n"
                        + " void main()\n"
                        + " {\n"
                        + "     lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
                        + "     \n"
                        + "     lowp vec4 outputColor;\n"
                        + "     \n"
                        + "     outputColor.r = overlay.r * overlay.a + base.r * base.a * (1.0 - overlay.a);\n"
                        + "\n"
                        + "     outputColor.g = overlay.g * overlay.a + base.g * base.a * (1.0 - overlay.a);\n"
                        + "     \n"
                        + "     outputColor.b = overlay.b * overlay.a + base.b * base.a * (1.0 - overlay.a);\n"
                        + "     \n"
                        + "     outputColor.a = overlay.a + base.a * (1.0 - overlay.a);\n"
                        + "     \n"
                        + "     gl_FragColor = outputColor;\n"
                        + " }", float4);
    }
}
