/*
 * Multiply blend: the shader fades the overlay toward white by its alpha, 1 − (1 −
 * overlay)·overlay.a, and multiplies the pixel's RGB by that. Output alpha is fixed at 1.
 */
package com.lantavel.colorcam.glfilter;

public class MultiplyFilter extends ShaderFilterBase {

    public MultiplyFilter(float[] float4) {
        // An overlay alpha of 0 gives white and leaves the image unchanged; an alpha of 1
        // multiplies by the full overlay color.
        super("varying highp vec2 textureCoordinate;\n"
                + "\n"
                + " uniform sampler2D inputImageTexture;\n"
                + " uniform mediump vec4 overlay;\n"
                + " \n"
                + " void main()\n"
                + " {\n"
                + "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
                + "     mediump vec4 whiteColor = vec4(1.0);\n"
                + "          \n"
                + "     gl_FragColor = vec4((whiteColor - (whiteColor - overlay) * overlay.a).rgb * base.rgb, 1.0);\n"
                + " }", float4);
    }
}
