/*
 * Darkens each pixel by its distance from the texture centre and keeps its alpha. The strength is
 * kept in a field and reaches the shader only through OpenGlFilter's queued setFloat. It is sent
 * once in onInit after the program links, and again on each setVignette.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Darkens the image toward its corners.
 */
public class GPUImageVignetteFilter extends OpenGlFilter {

    /**
     * A corner at (0,0) lies about 0.707 from the centre, so smoothstep gives about 0.975; with
     * vignette 0.5 its colour is mixed about 49% toward black.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float vignette;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float dist = distance(textureCoordinate, vec2(0.5));\n" +
            "     lowp float percent = smoothstep(0.3, 0.75, dist) * vignette;\n" +
            "     gl_FragColor = vec4(mix(textureColor.rgb, vec3(0.0), percent), textureColor.w);\n" +
            " }";

    private float vignette;
    private int vignetteLocation;

    public GPUImageVignetteFilter(float vignette) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.vignette = vignette;
    }

    @Override
    protected void onInit() {
        super.onInit();
        vignetteLocation = GLES20.glGetUniformLocation(getProgram(), "vignette");
        // Calls to setFloat made before the program existed were dropped, so the stored value is
        // sent here.
        setFloat(vignetteLocation, vignette);
    }

    /**
     * 0 (none) to 1: beyond 0.3 from the centre the image darkens smoothly, reaching black times
     * the strength at 0.75.
     */
    public void setVignette(float vignette) {
        this.vignette = vignette;
        setFloat(vignetteLocation, vignette);
    }
}
