package jp.co.cyberagent.android.gpuimage.filter;

import jp.co.cyberagent.android.gpuimage.ImageTexture;

/**
 * A step of the GL pipeline. It takes the texture of the previous step and returns the texture
 * holding its result; the returned TextureInfo keeps the input's source texture, so a filter
 * further down the chain can still reach the source (for example its detected faces). Both
 * methods run on the GL thread.
 */
public abstract class GPUImageFilter {

    public abstract ImageTexture.TextureInfo process(ImageTexture.TextureInfo input);

    /**
     * Frees the GL objects. A destroyed filter builds them again when it is processed again.
     */
    public abstract void destroy();
}
