package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.ImageTexture;

/**
 * Two sampling passes, the first vertical and the second horizontal, as separable filters such as
 * a Gaussian blur need. Each pass gets texelWidthOffset and texelHeightOffset: one texel along its
 * own axis and 0 along the other.
 */
public class GPUImageTwoPassFilter extends GPUImageFilterGroup {

    private final SamplingPass firstPass;
    private final SamplingPass secondPass;

    /**
     * Null shaders may be given here when setShaders follows before the first draw.
     */
    public GPUImageTwoPassFilter(String firstVertexShader, String firstFragmentShader,
                                 String secondVertexShader, String secondFragmentShader) {
        firstPass = new SamplingPass(firstVertexShader, firstFragmentShader, true);
        secondPass = new SamplingPass(secondVertexShader, secondFragmentShader, false);
        addFilter(firstPass);
        addFilter(secondPass);
    }

    /**
     * Replaces the shaders of both passes; the programs are rebuilt on the next draw.
     */
    public void setShaders(String firstVertexShader, String firstFragmentShader,
                           String secondVertexShader, String secondFragmentShader) {
        firstPass.setShaders(firstVertexShader, firstFragmentShader);
        secondPass.setShaders(secondVertexShader, secondFragmentShader);
    }

    private static class SamplingPass extends OpenGlFilter {
        private final boolean vertical;
        private int texelWidthLocation;
        private int texelHeightLocation;

        SamplingPass(String vertexShader, String fragmentShader, boolean vertical) {
            super(vertexShader, fragmentShader);
            this.vertical = vertical;
        }

        @Override
        protected void onInit() {
            super.onInit();
            texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
            texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        }

        @Override
        protected void onPreDraw(ImageTexture.TextureInfo input) {
            super.onPreDraw(input);
            GLES20.glUniform1f(texelWidthLocation, vertical ? 0f : 1f / input.getWidth());
            GLES20.glUniform1f(texelHeightLocation, vertical ? 1f / input.getHeight() : 0f);
        }
    }
}
