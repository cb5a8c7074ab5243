/*
 * Lighten blend: the shader outputs the per-channel maximum of the texture pixel and the overlay
 * color, alpha included, so no channel ends up darker than either input.
 */
package com.lantavel.colorcam.glfilter;

public class LightenFilter extends ShaderFilterBase {
    public LightenFilter(float[] float4) {
        super("varying highp vec2 textureCoordinate;\n\n"
        + " uniform sampler2D inputImageTexture;\n"
        + " uniform mediump vec4 overlay;\n"
        + " \n"
        + " void main()\n"
        + " {\n"
        + "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n    \n"
        + "    gl_FragColor = max(textureColor, overlay);\n"
        + " }", float4);
    }
}
