package com.lantavel.colorcam.glfilter;

/**
 * Hue: the colour's hue with the pixel's saturation and luminance, mixed in by the colour's alpha.
 * A grey pixel stays grey.
 */
public class FilterHue extends ShaderFilterBase {
    public FilterHue(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                BLEND_FUNCTIONS +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = setLum(setSat(overlay.rgb, sat(base.rgb)), lum(base.rgb));\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
