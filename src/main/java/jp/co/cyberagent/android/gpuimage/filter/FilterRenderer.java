package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GlUtils;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.shader.param.ShaderParam;

/**
 * Draws the final texture onto the current surface (framebuffer 0). The image is placed by the
 * scale type (fitted or cropped, centred), then moved by the transform matrix, which works in
 * surface pixels with y pointing down. The rotation picks the texture coordinates; NORMAL shows a
 * texture in the chain's orientation upright.
 */
public class FilterRenderer {

    private final float[] vertices = new float[8];
    private final Map<String, ShaderParam> params = new HashMap<>();
    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int outputWidth;
    private int outputHeight;
    private GPUImageView.ScaleType scaleType = GPUImageView.ScaleType.CENTER_INSIDE;
    private Rotation rotation = Rotation.NORMAL;
    private Matrix transformMatrix;

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public synchronized void setScaleType(GPUImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public synchronized void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    /**
     * The matrix is copied; null removes the transform.
     */
    public synchronized void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix == null ? null : new Matrix(transformMatrix);
    }

    /**
     * The value is uploaded to the uniform of that name at every draw.
     */
    public synchronized void setParam(String name, ShaderParam param) {
        params.put(name, param);
    }

    public synchronized void draw(ImageTexture.TextureInfo textureInfo) {
        if (program == 0) {
            program = GlUtils.loadProgram(OpenGlFilter.NO_FILTER_VERTEX_SHADER, OpenGlFilter.NO_FILTER_FRAGMENT_SHADER);
            attribPosition = GLES20.glGetAttribLocation(program, "position");
            attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glUseProgram(program);
        for (Map.Entry<String, ShaderParam> param : params.entrySet()) {
            param.getValue().apply(GLES20.glGetUniformLocation(program, param.getKey()));
        }

        FloatBuffer cubeBuffer = OpenGlFilter.toFloatBuffer(computeVertices(textureInfo.getWidth(), textureInfo.getHeight()));
        FloatBuffer textureBuffer = OpenGlFilter.toFloatBuffer(rotation.getTextureCoords());
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureInfo.getTextureId());
        GLES20.glUniform1i(uniformTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Quad corners in normalized device coordinates, in the order bottom-left, bottom-right,
     * top-left, top-right. A sideways rotation swaps the image's width and height first. For
     * example a 1000x500 image on a 500x500 surface is 500x250 with CENTER_INSIDE and 1000x500
     * with CENTER_CROP.
     */
    private float[] computeVertices(int textureWidth, int textureHeight) {
        float imageWidth = rotation.isSideways() ? textureHeight : textureWidth;
        float imageHeight = rotation.isSideways() ? textureWidth : textureHeight;
        float scaleX = outputWidth / imageWidth;
        float scaleY = outputHeight / imageHeight;
        float scale = scaleType == GPUImageView.ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float width = imageWidth * scale;
        float height = imageHeight * scale;
        float left = (outputWidth - width) / 2f;
        float top = (outputHeight - height) / 2f;
        float right = left + width;
        float bottom = top + height;
        float[] points = {
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        };
        if (transformMatrix != null) {
            transformMatrix.mapPoints(points);
        }
        for (int i = 0; i < points.length; i += 2) {
            vertices[i] = points[i] / outputWidth * 2f - 1f;
            vertices[i + 1] = 1f - points[i + 1] / outputHeight * 2f;
        }
        return vertices;
    }

    /**
     * Deletes the program; runs on the GL thread.
     */
    public synchronized void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Forgets the program without GL calls, for when its context is already gone; the next draw
     * builds it again.
     */
    public synchronized void release() {
        program = 0;
    }
}
