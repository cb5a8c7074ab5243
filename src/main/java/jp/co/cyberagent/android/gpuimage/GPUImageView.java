package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.concurrent.Semaphore;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A frame holding a GLSurfaceView that shows a source texture through a filter. It renders only
 * when asked (requestRender), or when the source, filter or settings change.
 */
public class GPUImageView extends FrameLayout {

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    private GLSurfaceView surfaceView;
    private final GPUImageRenderer renderer = new GPUImageRenderer();
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        super(context);
        init(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        surfaceView = new GLSurfaceView(context, attrs);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Colours the frame and clears the GL surface with the same colour, so the bars beside a
     * fitted image match the view's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        setBackgroundColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    /**
     * The GL clear colour, each component 0..1.
     */
    public void setBackgroundColor(float red, float green, float blue) {
        renderer.setClearColor(red, green, blue);
        requestRender();
    }

    public void setScaleType(ScaleType scaleType) {
        renderer.setScaleType(scaleType);
        requestRender();
    }

    /**
     * Moves the drawn image by a matrix in view pixels, applied after the scale type.
     */
    public void setTransformMatrix(Matrix matrix) {
        renderer.setTransformMatrix(matrix);
        requestRender();
    }

    /**
     * Null shows the source unfiltered.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        renderer.setFilter(filter);
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /**
     * The texture drawn each frame, e.g. a BitmapTexture or a camera frame source. The previous
     * source's texture is deleted on the GL thread.
     */
    public void setRendererSource(ImageTexture source) {
        renderer.setImageTexture(source);
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        setRendererSource(new BitmapTexture(bitmap));
    }

    public void requestRender() {
        surfaceView.requestRender();
    }

    /**
     * Renders one frame and returns the filtered source at the source's size. Blocks until the GL
     * thread has drawn a frame with a source, so it must not be called on the GL thread.
     */
    public Bitmap getBitmapWithFilterApplied() {
        Semaphore semaphore = new Semaphore(0);
        renderer.setCaptureSemaphore(semaphore);
        requestRender();
        semaphore.acquireUninterruptibly();
        return renderer.getCapturedBitmap();
    }
}
