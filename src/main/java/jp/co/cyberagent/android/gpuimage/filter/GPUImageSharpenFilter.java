/*
 * Sharpens in one fragment-shader pass: each pixel is moved away from the average of its four
 * neighbours one texel away, then clamped. onInit looks up both uniforms and uploads the stored
 * sharpness, onPreDraw sets the texel size from each draw's input, and setSharpness stores the
 * factor and sends it again.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.ImageTexture;

/**
 * Sharpens by pushing each pixel away from the average of its four direct neighbours.
 */
public class GPUImageSharpenFilter extends OpenGlFilter {

    /**
     * The result equals colour + 4 * sharpness * (colour - neighbour average). With sharpness 0.5,
     * a centre of 0.6 and neighbours averaging 0.5 give 0.6 * 3 - 2.0 * 0.5 = 0.8, and the clamp
     * keeps results within 0 to 1.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform highp vec2 texelSize;\n" +
            " uniform mediump float sharpness;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     mediump vec3 left = texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb;\n" +
            "     mediump vec3 right = texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb;\n" +
            "     mediump vec3 top = texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb;\n" +
            "     mediump vec3 bottom = texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb;\n" +
            "     mediump vec3 sharpened = textureColor.rgb * (1.0 + 4.0 * sharpness) - (left + right + top + bottom) * sharpness;\n" +
            "     gl_FragColor = vec4(clamp(sharpened, 0.0, 1.0), textureColor.w);\n" +
            " }";

    private float sharpness;
    private int sharpnessLocation;
    private int texelSizeLocation;

    public GPUImageSharpenFilter(float sharpness) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.sharpness = sharpness;
    }

    @Override
    protected void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        setFloat(sharpnessLocation, sharpness);
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo input) {
        super.onPreDraw(input);
        // One texel in texture coordinates, for example 0.001 across for a 1000-pixel-wide input.
        // It is set on every draw because each input can differ in size.
        GLES20.glUniform2f(texelSizeLocation, 1f / input.getWidth(), 1f / input.getHeight());
    }

    /**
     * 0 leaves the image as it is; 1 adds the full difference from the neighbours once more.
     */
    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        setFloat(sharpnessLocation, sharpness);
    }
}
