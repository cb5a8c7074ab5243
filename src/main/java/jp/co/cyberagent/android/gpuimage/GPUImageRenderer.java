/*
 * Draws an image texture through an optional filter onto a GLSurfaceView and can snapshot the
 * filtered result. Setters called from other threads do not touch GL state: texture and filter
 * swaps and teardown are queued on runOnDraw and run at the start of the next onDrawFrame, on the
 * GL thread. Each frame clears, drains that queue, gets the texture info, passes it through the
 * filter, optionally captures it for a thread waiting on a semaphore, draws it with
 * FilterRenderer, then drains runAfterDraw. Scale, rotation, transform and filter parameters go
 * straight to the FilterRenderer.
 */
package jp.co.cyberagent.android.gpuimage;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.FilterRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.shader.param.ShaderParam;

/**
 * An OpenGL renderer class which is used for GPUImage. Provides basic
 * GLSurfaceView.Renderer methods as well as image specific methods like
 * setting the current image, applying a filter and adjusting the image.
 */
@TargetApi(11)
class GPUImageRenderer implements GLSurfaceView.Renderer {

    private final FilterRenderer renderer = new FilterRenderer();

    /**
     * Both queues take tasks from any thread, and each queue is guarded by synchronizing on
     * itself; runOnDraw tasks run before the frame is drawn and runAfterDraw tasks run after it.
     */
    private final Queue<Runnable> runOnDraw = new LinkedList<>();
    private final Queue<Runnable> runAfterDraw = new LinkedList<>();

    private float clearRed = 0;
    private float clearGreen = 0;
    private float clearBlue = 0;

    private ImageTexture imageTexture;

    private GPUImageFilter filter;

    /**
     * Non-null only while a caller waits for a capture; the next frame that has an image fills
     * capturedBitmap and then releases it.
     */
    private Semaphore captureSemaphore;
    private Bitmap capturedBitmap;

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        renderer.setOutputSize(width, height);
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        // The clear color is reapplied every frame because setClearColor only stores the fields
        // and may run off the GL thread.
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Queued swaps run first, so this frame already uses the new texture and filter.
        runAll(runOnDraw);

        if (imageTexture != null) {
            ImageTexture.TextureInfo textureInfo = imageTexture.getTextureInfo();
            if (filter != null) {
                textureInfo = filter.process(textureInfo);
            }
            // Capture happens before drawing and reads the filter's output texture, so the bitmap
            // has the texture's size, not the surface's. The field is cleared before release so
            // that a new request set by the woken thread is not overwritten.
            if (captureSemaphore != null) {
                captureFrame(textureInfo);
                Semaphore semaphore = captureSemaphore;
                captureSemaphore = null;
                semaphore.release();
            }
            renderer.draw(textureInfo);
        }

        runAll(runAfterDraw);
    }

    /**
     * Attaches the texture to a temporary framebuffer and reads it back with glReadPixels, one int
     * per RGBA pixel, so a 640x480 texture fills 307200 ints. Binding framebuffer 0 at the end
     * makes the following draw target the surface again.
     */
    private void captureFrame(ImageTexture.TextureInfo textureInfo) {
        int[] params = new int[1];
        GLES20.glGenFramebuffers(1, params, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, params[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                textureInfo.getTextureId(), 0);

        IntBuffer captured = IntBuffer.wrap(new int[textureInfo.getWidth() * textureInfo.getHeight()]);
        captured.position(0);
        GLES20.glReadPixels(0, 0, textureInfo.getWidth(), textureInfo.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, captured);

        capturedBitmap = Bitmap.createBitmap(textureInfo.getWidth(), textureInfo.getHeight(), Bitmap.Config.ARGB_8888);
        capturedBitmap.copyPixelsFromBuffer(captured);

        GLES20.glDeleteFramebuffers(params.length, params, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    void setCaptureSemaphore(Semaphore semaphore) {
        this.captureSemaphore = semaphore;
    }

    Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    /**
     * Sets the background clear color to the given float red, green and blue value.
     *
     * @param red   the red component of the clear color
     * @param green the green component of the clear color
     * @param blue  the blue component of the clear color
     */
    void setClearColor(float red, float green, float blue) {
        clearRed = red;
        clearGreen = green;
        clearBlue = blue;
    }

    /**
     * Drains until empty while holding the queue lock, so other threads adding tasks wait, and a
     * task a runnable adds on this thread runs in the same drain.
     */
    private void runAll(final Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * The identity check runs on the caller thread; the old texture is deleted on the GL thread
     * just before the new one takes its place.
     */
    void setImageTexture(final ImageTexture texture) {
        if (this.imageTexture != texture) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (GPUImageRenderer.this.imageTexture != null) {
                        GPUImageRenderer.this.imageTexture.deleteTexture();
                    }
                    GPUImageRenderer.this.imageTexture = texture;
                }
            });
        }
    }

    ImageTexture getImageTexture() {
        return imageTexture;
    }

    /**
     * Destroys only those filters of the old one that the new one does not reuse. A GPUImageFilterGroup
     * counts as its member filters, and the group object itself is not destroyed. The swap happens
     * on the next frame.
     */
    void setFilter(final GPUImageFilter filter) {
        if (filter != this.filter) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Example: with old group {A, B, C} and new group {B, D}, A and C are
                    // destroyed and B is kept; with old single A and new group {A, E}, nothing is
                    // destroyed.
                    final List<GPUImageFilter> destroyedFilters = new ArrayList<>();
                    if (GPUImageRenderer.this.filter != null) {
                        if (GPUImageRenderer.this.filter instanceof GPUImageFilterGroup) {
                            destroyedFilters.addAll(((GPUImageFilterGroup) GPUImageRenderer.this.filter).getFilters());
                        } else {
                            destroyedFilters.add(GPUImageRenderer.this.filter);
                        }
                    }
                    if (filter != null) {
                        if (filter instanceof GPUImageFilterGroup) {
                            destroyedFilters.removeAll(((GPUImageFilterGroup) filter).getFilters());
                        } else {
                            destroyedFilters.remove(filter);
                        }
                    }
                    for (GPUImageFilter f : destroyedFilters) {
                        f.destroy();
                    }
                    GPUImageRenderer.this.filter = filter;
                }
            });
        }
    }

    /**
     * Queued like the setters, so teardown runs at the next frame, and after it no texture is
     * drawn. The current filter is destroyed whole here, unlike the member-wise handling in
     * setFilter.
     */
    void destroy() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (imageTexture != null) {
                    imageTexture.deleteTexture();
                    imageTexture = null;
                }
                if (GPUImageRenderer.this.filter != null) {
                    GPUImageRenderer.this.filter.destroy();
                }
                renderer.destroy();
            }
        });
    }

    void setScaleType(GPUImageView.ScaleType scaleType) {
        renderer.setScaleType(scaleType);
    }

    void setRotation(Rotation rotation) {
        renderer.setRotation(rotation);
    }

    void setTransformMatrix(Matrix transformMatrix) {
        renderer.setTransformMatrix(transformMatrix);
    }

    private void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    void setFilterParam(String name, ShaderParam param) {
        renderer.setParam(name, param);
    }

    void release() {
        renderer.release();
    }

    /**
     * Tasks run at the end of the next onDrawFrame, after the image has been drawn.
     */
    void runAfterDraw(Runnable runnable) {
        synchronized (runAfterDraw) {
            runAfterDraw.add(runnable);
        }
    }
}
