/*
 * Abstract source of an OpenGL texture for the renderer. getTextureInfo yields a TextureInfo that
 * GPUImageRenderer passes through the filter and on to drawing, and deleteTexture frees the GL
 * texture when the image is replaced or the renderer is destroyed.
 */
package jp.co.cyberagent.android.gpuimage;

public abstract class ImageTexture {

    protected abstract TextureInfo getTextureInfo();

    protected abstract int getWidth();

    protected abstract int getHeight();

    protected abstract void deleteTexture();

    public static class TextureInfo {

        private ImageTexture texture;
        private int textureId;
        private int width;
        private int height;

        public TextureInfo(ImageTexture texture, int textureId, int width, int height) {
            this.texture = texture;
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }


        public ImageTexture getTexture() {
            return texture;
        }


        public int getTextureId() {
            return textureId;
        }


        public int getWidth() {
            return width;
        }


        public int getHeight() {
            return height;
        }
    }
}
