/*
 * Wraps a Bitmap as an ImageTexture whose OpenGL texture is created lazily: the first
 * getTextureInfo call uploads the pixels and caches the id and size, and deleteTexture frees the
 * texture and clears the cache so that a later call uploads again.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class BitmapTexture extends ImageTexture {

    protected final Bitmap bitmap;
    private TextureInfo textureInfo;

    public BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected TextureInfo getTextureInfo() {
        // The upload needs a current GL context, which is why GPUImageRenderer calls this from
        // onDrawFrame.
        if (textureInfo == null) {
            // -1 asks for a new texture to be created
            int textureId = GlUtils.loadTexture(bitmap, -1, false);
            textureInfo = new TextureInfo(this, textureId, bitmap.getWidth(), bitmap.getHeight());
        }
        return textureInfo;
    }

    @Override
    protected int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    protected int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void deleteTexture() {
        if (textureInfo != null) {
            GLES20.glDeleteTextures(1, new int[]{textureInfo.getTextureId()}, 0);
            textureInfo = null;
        }
    }
}
