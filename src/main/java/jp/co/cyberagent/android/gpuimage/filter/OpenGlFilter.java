package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.GlUtils;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * One shader program drawn over the whole input into a framebuffer texture that the filter owns.
 * The program is built lazily on the first process call on the GL thread. The default texture
 * coordinates (Rotation.fromInt(2)) map each output pixel to the same input pixel, so a chain of
 * filters keeps the image's orientation; only the final screen draw applies a rotation.
 */
public class OpenGlFilter extends GPUImageFilter {

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Full-viewport quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final FloatBuffer cubeBuffer;
    private volatile FloatBuffer textureBuffer;
    private volatile String vertexShader;
    private volatile String fragmentShader;
    private volatile boolean shadersChanged;
    private volatile boolean initialized;
    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int[] frameBuffer;
    private int[] frameTexture;
    private int frameWidth;
    private int frameHeight;

    public OpenGlFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public OpenGlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        cubeBuffer = toFloatBuffer(CUBE);
        textureBuffer = toFloatBuffer(Rotation.fromInt(2).getTextureCoords());
    }

    static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * May be called from any thread. The program is rebuilt with the new shaders on the next
     * process call.
     */
    protected void setShaders(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        shadersChanged = true;
    }

    /**
     * Replaces the texture coordinates of the four quad corners (bottom-left, bottom-right,
     * top-left, top-right).
     */
    protected void setTextureCoordinates(float[] coordinates) {
        textureBuffer = toFloatBuffer(coordinates);
    }

    private void init() {
        shadersChanged = false;
        program = GlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        initialized = true;
        onInit();
    }

    /**
     * Runs on the GL thread right after the program is linked. Uniform setters called here take
     * effect before the first draw; subclasses send their stored values from here.
     */
    protected void onInit() {
    }

    @Override
    public ImageTexture.TextureInfo process(ImageTexture.TextureInfo input) {
        if (shadersChanged && initialized) {
            destroy();
        }
        if (!initialized) {
            init();
        }
        int width = getOutputWidth(input);
        int height = getOutputHeight(input);
        bindFrameBuffer(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        runPendingOnDrawTasks();

        FloatBuffer coordinates = textureBuffer;
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        coordinates.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getInputTarget(), input.getTextureId());
        GLES20.glUniform1i(uniformTexture, 0);
        onPreDraw(input);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onPostDraw();

        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(getInputTarget(), 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new ImageTexture.TextureInfo(input.getTexture(), frameTexture[0], width, height);
    }

    /**
     * Called with the program in use and the input bound to texture unit 0, just before drawing.
     */
    protected void onPreDraw(ImageTexture.TextureInfo input) {
    }

    /**
     * Called right after drawing, with the program still in use.
     */
    protected void onPostDraw() {
    }

    protected int getInputTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    protected int getOutputWidth(ImageTexture.TextureInfo input) {
        return input.getWidth();
    }

    protected int getOutputHeight(ImageTexture.TextureInfo input) {
        return input.getHeight();
    }

    /**
     * The output texture is made again only when the size changes.
     */
    private void bindFrameBuffer(int width, int height) {
        if (frameBuffer != null && (frameWidth != width || frameHeight != height)) {
            deleteFrameBuffer();
        }
        if (frameBuffer == null) {
            frameBuffer = new int[1];
            frameTexture = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, frameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            frameWidth = width;
            frameHeight = height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
    }

    private void deleteFrameBuffer() {
        if (frameBuffer != null) {
            GLES20.glDeleteTextures(1, frameTexture, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer = null;
            frameTexture = null;
        }
    }

    @Override
    public void destroy() {
        if (initialized) {
            GLES20.glDeleteProgram(program);
        }
        initialized = false;
        deleteFrameBuffer();
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
        onDestroy();
    }

    /**
     * Runs on the GL thread when the filter frees its GL objects.
     */
    protected void onDestroy() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return program;
    }

    /**
     * Uniform uploads are queued for the next draw. Before the program exists there is no valid
     * location, so the call is dropped; subclasses send their stored values again in onInit.
     */
    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            if (initialized) {
                runOnDraw.add(runnable);
            }
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void setInteger(final int location, final int intValue) {
        runOnDraw(() -> GLES20.glUniform1i(location, intValue));
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(() -> GLES20.glUniform1f(location, floatValue));
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        final float[] copy = arrayValue.clone();
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, copy, 0));
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        final float[] copy = arrayValue.clone();
        runOnDraw(() -> GLES20.glUniform4fv(location, 1, copy, 0));
    }

    /**
     * Uploads a float[] uniform array, one element per array entry.
     */
    protected void setFloatArray(final int location, final float[] arrayValue) {
        final float[] copy = arrayValue.clone();
        runOnDraw(() -> GLES20.glUniform1fv(location, copy.length, copy, 0));
    }
}
