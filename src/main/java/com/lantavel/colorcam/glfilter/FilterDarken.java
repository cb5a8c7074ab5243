package com.lantavel.colorcam.glfilter;

/**
 * Darken: the per-channel minimum of pixel and colour, mixed in by the colour's alpha. Pixel (0.2,
 * 0.8) with an opaque 0.5 gives (0.2, 0.5).
 */
public class FilterDarken extends ShaderFilterBase {
    public FilterDarken(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = min(base.rgb, overlay.rgb);\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
