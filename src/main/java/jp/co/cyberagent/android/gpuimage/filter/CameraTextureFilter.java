package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES11Ext;

import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Copies the camera's external OES texture into a plain 2D texture, turned upright by the given
 * rotation. The rotation is meant as for a screen draw (NORMAL shows the frame as it comes); the
 * quad's top and bottom corners trade coordinates, so the texture holds what the screen would
 * show, top row at t = 0 as the chain keeps images. A sideways rotation swaps the output's width
 * and height.
 */
public class CameraTextureFilter extends OpenGlFilter {

    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private volatile Rotation rotation = Rotation.NORMAL;

    public CameraTextureFilter() {
        super(NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER);
        setRotation(Rotation.NORMAL);
    }

    /**
     * A null rotation is ignored.
     */
    public void setRotation(Rotation rotation) {
        if (rotation == null) {
            return;
        }
        this.rotation = rotation;
        float[] screen = rotation.getTextureCoords();
        // Corner order is bottom-left, bottom-right, top-left, top-right.
        setTextureCoordinates(new float[]{
                screen[4], screen[5],
                screen[6], screen[7],
                screen[0], screen[1],
                screen[2], screen[3],
        });
    }

    @Override
    protected int getInputTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected int getOutputWidth(ImageTexture.TextureInfo input) {
        return rotation.isSideways() ? input.getHeight() : input.getWidth();
    }

    @Override
    protected int getOutputHeight(ImageTexture.TextureInfo input) {
        return rotation.isSideways() ? input.getWidth() : input.getHeight();
    }
}
