package com.lantavel.colorcam.glfilter;

/**
 * Colour: the colour's hue and saturation with the pixel's luminance, mixed in by the colour's
 * alpha. Keeps the shading of the pixel, for lips or hair.
 */
public class FilterColor extends ShaderFilterBase {
    public FilterColor(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                BLEND_FUNCTIONS +
                " void main()\n" +
                " {\n" +
                "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     mediump vec3 blended = setLum(overlay.rgb, lum(base.rgb));\n" +
                "     gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n" +
                " }", float4);
    }
}
