package com.lantavel.colorcam.glfilter;

/**
 * Soft light: each pixel channel b is lightened or darkened by the colour channel c as (1 − 2c)·b²
 * + 2c·b, mixed in by the colour's alpha. An opaque grey 0.5 leaves the pixel unchanged.
 */
public class FilterSoftLight extends ShaderFilterBase {
    public FilterSoftLight(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = (vec3(1.0) - 2.0 * overlay.rgb) * base.rgb * base.rgb + 2.0 * overlay.rgb * base.rgb;\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
