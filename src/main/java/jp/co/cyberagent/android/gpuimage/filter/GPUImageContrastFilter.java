/*
 * Scales each colour channel's distance from 0.5 by a uniform factor in the fragment shader and
 * keeps alpha. The factor is held in a field, uploaded in onInit once the program exists, and sent
 * again by setContrast.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Stretches (above 1) or flattens (below 1) each channel around mid grey.
 */
public class GPUImageContrastFilter extends OpenGlFilter {

    /**
     * With contrast 2, a channel of 0.75 becomes (0.75 - 0.5) * 2 + 0.5 = 1.0, while 0.5 stays 0.5
     * at any contrast.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float contrast;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
            " }";

    private float contrast;
    private int contrastLocation;

    public GPUImageContrastFilter(float contrast) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        // Stored only; the uniform is set in onInit.
        this.contrast = contrast;
    }

    @Override
    protected void onInit() {
        super.onInit();
        contrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        setFloat(contrastLocation, contrast);
    }

    /**
     * 0 (flat grey) to 4; 1 leaves the image as it is.
     */
    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(contrastLocation, contrast);
    }
}
