package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GlUtils;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * A filter that samples a second texture (inputImageTexture2 at textureCoordinate2) beside its
 * input. The second texture is either a texture id given by the caller, or a bitmap this filter
 * uploads and owns. Its coordinates follow the second texture's rotation; the default NORMAL flips
 * it vertically against the input, so a texture in the chain's orientation is given
 * Rotation.fromInt(2).
 */
public class GPUImageTwoInputFilter extends OpenGlFilter {

    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    private int attribTextureCoordinate2;
    private int uniformTexture2;
    private volatile int secondTextureId = -1;
    private int ownedTextureId = -1;
    private volatile Bitmap bitmap;
    private volatile boolean bitmapChanged;
    private volatile FloatBuffer texture2Buffer = toFloatBuffer(Rotation.NORMAL.getTextureCoords());

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }

    @Override
    protected void onInit() {
        super.onInit();
        attribTextureCoordinate2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        uniformTexture2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    /**
     * Uses a texture the caller owns; it is not deleted by this filter.
     */
    public void setSecondTexture(int textureId) {
        bitmapChanged = false;
        secondTextureId = textureId;
    }

    public void setSecondTextureRotation(Rotation rotation) {
        texture2Buffer = toFloatBuffer(rotation.getTextureCoords());
    }

    /**
     * The bitmap is uploaded on the GL thread at the next draw and becomes the second texture. It
     * is kept (not recycled), so the filter can upload it again after being destroyed.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapChanged = true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo input) {
        super.onPreDraw(input);
        if (bitmapChanged && bitmap != null && !bitmap.isRecycled()) {
            bitmapChanged = false;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            if (ownedTextureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{ownedTextureId}, 0);
            }
            ownedTextureId = GlUtils.loadTexture(bitmap, -1, false);
            secondTextureId = ownedTextureId;
        }
        FloatBuffer coordinates = texture2Buffer;
        coordinates.position(0);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate2);
        GLES20.glVertexAttribPointer(attribTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId == -1 ? 0 : secondTextureId);
        GLES20.glUniform1i(uniformTexture2, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onPostDraw() {
        super.onPostDraw();
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ownedTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{ownedTextureId}, 0);
            if (secondTextureId == ownedTextureId) {
                secondTextureId = -1;
            }
            ownedTextureId = -1;
        }
        if (bitmap != null && secondTextureId == -1) {
            bitmapChanged = true;
        }
    }
}
