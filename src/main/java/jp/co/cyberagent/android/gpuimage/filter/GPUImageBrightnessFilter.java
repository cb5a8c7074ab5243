/*
 * Shifts every colour channel by one uniform amount in the fragment shader and keeps alpha. The
 * amount lives in a field, so onInit can upload it once the program is built, and setBrightness
 * both stores it and sends it again.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Adds the same amount to each colour channel.
 */
public class GPUImageBrightnessFilter extends OpenGlFilter {

    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float brightness;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     gl_FragColor = vec4(textureColor.rgb + vec3(brightness), textureColor.w);\n" +
            " }";

    private float brightness;
    private int brightnessLocation;

    public GPUImageBrightnessFilter(float brightness) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        // Only stored here; no GL call is made until onInit.
        this.brightness = brightness;
    }

    @Override
    protected void onInit() {
        super.onInit();
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        // For example, a channel of 0.3 with brightness 0.2 becomes 0.5, while alpha (w) is copied
        // unchanged.
        setFloat(brightnessLocation, brightness);
    }

    /**
     * -1 (black) to 1 (white); 0 leaves the image as it is.
     */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, brightness);
    }
}
