package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Fades the image like an old print: lifts the blacks, lowers the whites and takes out a little
 * colour.
 */
public class GPUImageFadeFilter extends OpenGlFilter {

    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float fade;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float luminance = dot(textureColor.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "     lowp vec3 muted = mix(textureColor.rgb, vec3(luminance), 0.2 * fade);\n" +
            "     gl_FragColor = vec4(muted * (1.0 - 0.25 * fade) + vec3(0.2 * fade), textureColor.w);\n" +
            " }";

    private float fade;
    private int fadeLocation;

    public GPUImageFadeFilter(float fade) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.fade = fade;
    }

    @Override
    protected void onInit() {
        super.onInit();
        fadeLocation = GLES20.glGetUniformLocation(getProgram(), "fade");
        setFloat(fadeLocation, fade);
    }

    /**
     * 0 (none) to 1: black becomes 0.2 and white 0.95, with colour 20% toward grey.
     */
    public void setFade(float fade) {
        this.fade = fade;
        setFloat(fadeLocation, fade);
    }
}
