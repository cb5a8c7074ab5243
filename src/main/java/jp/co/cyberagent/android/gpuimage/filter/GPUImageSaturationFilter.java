/*
 * Blends each pixel between its luminance grey and its own colour by a uniform factor, keeping
 * alpha. onInit uploads the stored factor once the program exists, and setSaturation stores it and
 * sends it again.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Mixes each pixel with its grey (luminance) value.
 */
public class GPUImageSaturationFilter extends OpenGlFilter {

    /**
     * The luminance weights add up to 1, so a grey pixel is unchanged at any saturation. mix(grey,
     * colour, s) is grey + (colour - grey) * s, so for pure red with s = 2 the red channel becomes
     * 0.2125 + 0.7875 * 2 = 1.7875.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float saturation;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float luminance = dot(textureColor.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "     gl_FragColor = vec4(mix(vec3(luminance), textureColor.rgb, saturation), textureColor.w);\n" +
            " }";

    private float saturation;
    private int saturationLocation;

    public GPUImageSaturationFilter(float saturation) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.saturation = saturation;
    }

    @Override
    protected void onInit() {
        super.onInit();
        saturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
        setFloat(saturationLocation, saturation);
    }

    /**
     * 0 (grey) to 2 (doubly saturated); 1 leaves the image as it is.
     */
    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setFloat(saturationLocation, saturation);
    }
}
