/*
 * Scales red up and blue down, or the reverse, by the temperature uniform and clamps each channel
 * to 0–1, leaving green and alpha unchanged. The stored temperature is sent through the queued
 * setFloat in onInit and again on each setTemperature.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Warms (more red, less blue) or cools (the reverse) the image.
 */
public class GPUImageWhiteBalanceFilter extends OpenGlFilter {

    /**
     * At temperature 1 a pixel (0.9, 0.5, 0.5) becomes (min(1.08, 1) = 1.0, 0.5, 0.4).
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float temperature;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     gl_FragColor = vec4(clamp(textureColor.rgb * vec3(1.0 + 0.2 * temperature, 1.0, 1.0 - 0.2 * temperature), 0.0, 1.0), textureColor.w);\n" +
            " }";

    private float temperature;
    private int temperatureLocation;

    public GPUImageWhiteBalanceFilter(float temperature) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.temperature = temperature;
    }

    @Override
    protected void onInit() {
        super.onInit();
        temperatureLocation = GLES20.glGetUniformLocation(getProgram(), "temperature");
        // Values set before the program existed were dropped, so the field is sent again here.
        setFloat(temperatureLocation, temperature);
    }

    /**
     * -1 (cool) to 1 (warm): red is scaled by 1 + 0.2·t and blue by 1 - 0.2·t.
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;
        setFloat(temperatureLocation, temperature);
    }
}
