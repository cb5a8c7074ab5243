package com.lantavel.colorcam.glfilter;

/**
 * Luminosity: the pixel's hue and saturation with the colour's luminance, mixed in by the colour's
 * alpha.
 */
public class FilterLuminosity extends ShaderFilterBase {
    public FilterLuminosity(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                BLEND_FUNCTIONS +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = setLum(base.rgb, lum(overlay.rgb));\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
