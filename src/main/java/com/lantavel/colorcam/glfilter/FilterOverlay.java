package com.lantavel.colorcam.glfilter;

/**
 * Overlay: dark pixel channels are multiplied (2·b·c) and light ones screened (1 − 2·(1 − b)·(1 −
 * c)), mixed in by the colour's alpha. An opaque grey 0.5 leaves the pixel unchanged.
 */
public class FilterOverlay extends ShaderFilterBase {
    public FilterOverlay(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = mix(2.0 * base.rgb * overlay.rgb, vec3(1.0) - 2.0 * (vec3(1.0) - base.rgb) * (vec3(1.0) - overlay.rgb), step(0.5, base.rgb));\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
