/*
 * Color-burn blend: the fragment shader outputs 1 − (1 − pixel) / overlay for every channel, alpha
 * included. The float array goes to ShaderFilterBase together with the source.
 */
package com.lantavel.colorcam.glfilter;

public class ColorBurnFilter extends ShaderFilterBase {
    public ColorBurnFilter(float[] float4) {
        // With a pixel of 0.5 and an overlay of 0.5 the result is 1 − 0.5/0.5 = 0, and an overlay
        // of 1.0 leaves the pixel unchanged.
        super("varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform mediump vec4 overlay;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "    mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 whiteColor = vec4(1.0);\n" +
                "    gl_FragColor = whiteColor - (whiteColor - textureColor) / overlay;\n" +
                " }", float4);
    }
}
