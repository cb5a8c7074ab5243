/*
 * Per-point data lives in parallel Java arrays mirrored to 100-element uniform arrays, and index
 * tells the shader loop how many leading points to apply. Inside a point's radius, a pixel samples
 * from a position shifted against the start-to-end vector, so content there appears pushed toward
 * the end point. The fields keep the last values so onInit can upload them once the program
 * exists; the setters both store and upload.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

/**
 * Shifts texture coordinates inside circles around up to 100 control points,
 * pulling each area from its start coordinate towards its end coordinate.
 */
public class PullDistortionFilter extends OpenGlFilter {

    private int startXLocation;
    private int startYLocation;
    private int endXLocation;
    private int endYLocation;
    private int radiusLocation;
    private int paraLocation;
    private int indexLocation;
    private int ddPullLocation;
    private int dPullLocation;
    private int aLocation;
    private int bLocation;
    /**
     * Slot i of every array describes control point i; the shader reads only the first index
     * slots.
     */
    private float[] startXValues = new float[100];
    private float[] startYValues = new float[100];
    private float[] endXValues = new float[100];
    private float[] endYValues = new float[100];
    private float[] radiusValues = new float[100];
    private float[] paraValues = new float[100];
    /**
     * Starts at 1, so slot 0 is active from the start with its start and end both at (0, 0) and
     * the constructor's radius and para; with start equal to end it shifts nothing.
     */
    private int index = 1;
    private float[] ddPullValues = new float[100];
    private float[] dPullValues = new float[100];

    public PullDistortionFilter() {
        // For a pixel at squared distance L from the start, with r the radius, the falloff is e =
        // (r² − L)² / (r² − L + d²)², where d = para·r/dPull + r and dPull is replaced by 0.1 when
        // ddPull exceeds 0.01. Example: at the centre with r = 0.3, para = 0.075 and dPull 0.1, d
        // = 0.525 and e ≈ 0.06, so the pixel samples 6% of the start-to-end vector back. Per-axis
        // differences of 0.2 or more are capped at 0.2, and smaller ones, negatives included, are
        // used unchanged. Points apply in turn to the already shifted coordinate.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform highp float startCoordinateX[100];\n" +
                "uniform highp float startCoordinateY[100];\n" +
                "uniform highp float endCoordinateX[100];\n" +
                "uniform highp float endCoordinateY[100];\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp float radius[100];\n" +
                "uniform highp float para[100];\n" +
                "uniform highp int index;\n" +
                "uniform highp float ddPull[100];\n" +
                "uniform highp float dPull[100];\n" +
                "uniform highp float a;\n" +
                "uniform highp float b;\n" +
                "\n" +
                "void main() {\n" +
                "    highp vec2 temp = textureCoordinate;\n" +
                "    highp float xcLength;\n" +
                "    for (int i = 0; i < index; i++)\n" +
                "    {\n" +
                "        xcLength = (temp.x - startCoordinateX[i]) * (temp.x - startCoordinateX[i]) + ((temp.y - startCoordinateY[i]) * (temp.y - startCoordinateY[i]));\n" +
                "        if (radius[i] * radius[i] > xcLength)\n" +
                "        {\n" +
                "            highp float d = dPull[i];\n" +
                "            if (ddPull[i] > 0.01) {\n" +
                "                d = 0.1;\n" +
                "            }\n" +
                "            d = para[i] * radius[i] / d + radius[i];\n" +
                "            highp float e = ((radius[i] * radius[i] - xcLength) * (radius[i] * radius[i] - xcLength)) / ((radius[i] * radius[i] - xcLength + d * d) * (radius[i] * radius[i] - xcLength + d * d));\n" +
                "            if ((endCoordinateX[i] - startCoordinateX[i]) < 0.2) \n" +
                "            {\n" +
                "                temp.x = temp.x - e * (endCoordinateX[i] - startCoordinateX[i]);\n" +
                "            } else {\n" +
                "                temp.x = temp.x - e * 0.2;\n" +
                "            }\n" +
                "            if ((endCoordinateY[i] - startCoordinateY[i]) < 0.2) \n" +
                "            {\n" +
                "                temp.y = temp.y - e * (endCoordinateY[i] - startCoordinateY[i]);\n" +
                "            } else {\n" +
                "                temp.y = temp.y - e * 0.2;\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, temp);\n" +
                "}\n");
        // These defaults are for slot 0 only; the other slots stay 0 until replaced.
        radiusValues[0] = 0.3f;
        paraValues[0] = 0.075f;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Array uniforms are looked up by their base name, which GL resolves to element 0.
        startXLocation = GLES20.glGetUniformLocation(getProgram(), "startCoordinateX");
        startYLocation = GLES20.glGetUniformLocation(getProgram(), "startCoordinateY");

        endXLocation = GLES20.glGetUniformLocation(getProgram(), "endCoordinateX");
        endYLocation = GLES20.glGetUniformLocation(getProgram(), "endCoordinateY");

        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        paraLocation = GLES20.glGetUniformLocation(getProgram(), "para");
        indexLocation = GLES20.glGetUniformLocation(getProgram(), "index");
        ddPullLocation = GLES20.glGetUniformLocation(getProgram(), "ddPull");
        dPullLocation = GLES20.glGetUniformLocation(getProgram(), "dPull");
        aLocation = GLES20.glGetUniformLocation(getProgram(), "a");
        bLocation = GLES20.glGetUniformLocation(getProgram(), "b");
        // Uploads the stored arrays and index, so values given before initialisation reach the new
        // program.
        setFloatArray(radiusLocation, radiusValues);
        setFloatArray(paraLocation, paraValues);
        setFloatArray(startXLocation, startXValues);
        setFloatArray(startYLocation, startYValues);
        setFloatArray(endXLocation, endXValues);
        setFloatArray(endYLocation, endYValues);
        setInteger(indexLocation, index);
        setFloatArray(ddPullLocation, ddPullValues);
        setFloatArray(dPullLocation, dPullValues);
        setFloat(aLocation, 1);
        setFloat(bLocation, 1);

    }

    /**
     * Stores the caller's array rather than a copy, so later changes to it are picked up by the
     * next onInit upload.
     */
    public void setRadiusValues(float[] radiusValues) {
        this.radiusValues = radiusValues;
        setFloatArray(radiusLocation, radiusValues);
    }

    public void setParaValues(float[] paraValues) {
        this.paraValues = paraValues;
        setFloatArray(paraLocation, paraValues);
    }

    /**
     * All six arrays are replaced together and must be indexed alike. index sets how many leading
     * slots the shader loop reads, and the shader arrays have 100 entries.
     */
    public void updateControlPoints(float[] startXValues, float[] startYValues, float[] endXValues,
                                    float[] endYValues, float[] ddPullValues, float[] dPullValues, int index) {

        this.startXValues = startXValues;
        this.startYValues = startYValues;
        this.endXValues = endXValues;
        this.endYValues = endYValues;
        this.ddPullValues = ddPullValues;
        this.dPullValues = dPullValues;
        this.index = index;

        setFloatArray(startXLocation, startXValues);
        setFloatArray(startYLocation, startYValues);
        setFloatArray(endXLocation, endXValues);
        setFloatArray(endYLocation, endYValues);
        setFloatArray(ddPullLocation, ddPullValues);
        setFloatArray(dPullLocation, dPullValues);

        setInteger(indexLocation, index);

    }

    public void setScalars(float a, float b) {
        setFloat(aLocation, a);
        setFloat(bLocation, b);
    }

}
