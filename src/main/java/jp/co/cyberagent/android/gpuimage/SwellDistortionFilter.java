package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.OpenGlFilter;

/**
 * Swells (or, with a negative strength, shrinks) circular areas of the image, with an undo/redo
 * history of the areas. Centres are fractions of the image, radii fractions of the image width.
 * Inside a circle a pixel samples from closer to the centre: with d the distance over the radius,
 * the offset is scaled by (1 - (1 - d) * strength * 0.5)², so strength 1 magnifies the centre
 * about four times and the edge not at all.
 */
public class SwellDistortionFilter extends OpenGlFilter {

    private static final int MAX_POINTS = 50;

    private static final String SWELL_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float centerX[" + MAX_POINTS + "];\n" +
            "uniform highp float centerY[" + MAX_POINTS + "];\n" +
            "uniform highp float radius[" + MAX_POINTS + "];\n" +
            "uniform highp float strength[" + MAX_POINTS + "];\n" +
            "uniform int count;\n" +
            "uniform highp float aspectRatio;\n" +
            "\n" +
            "void main() {\n" +
            "    highp vec2 coordinate = textureCoordinate;\n" +
            "    for (int i = 0; i < " + MAX_POINTS + "; i++) {\n" +
            "        if (i >= count) {\n" +
            "            break;\n" +
            "        }\n" +
            "        highp vec2 center = vec2(centerX[i], centerY[i]);\n" +
            "        highp vec2 offset = coordinate - center;\n" +
            "        highp float dist = length(vec2(offset.x, offset.y * aspectRatio));\n" +
            "        if (dist < radius[i] && radius[i] > 0.0) {\n" +
            "            highp float percent = 1.0 - ((radius[i] - dist) / radius[i]) * strength[i] * 0.5;\n" +
            "            coordinate = center + offset * percent * percent;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, coordinate);\n" +
            "}\n";

    private final List<float[]> points = new ArrayList<>();
    private int count;

    private int centerXLocation;
    private int centerYLocation;
    private int radiusLocation;
    private int strengthLocation;
    private int countLocation;
    private int aspectRatioLocation;

    public SwellDistortionFilter() {
        super(NO_FILTER_VERTEX_SHADER, SWELL_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit() {
        super.onInit();
        centerXLocation = GLES20.glGetUniformLocation(getProgram(), "centerX");
        centerYLocation = GLES20.glGetUniformLocation(getProgram(), "centerY");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        countLocation = GLES20.glGetUniformLocation(getProgram(), "count");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        uploadPoints();
    }

    @Override
    protected void onPreDraw(ImageTexture.TextureInfo input) {
        super.onPreDraw(input);
        // Distances are in image widths, so y is scaled by height over width.
        GLES20.glUniform1f(aspectRatioLocation, (float) input.getHeight() / input.getWidth());
    }

    /**
     * Starts a new area; areas undone before are dropped, so they cannot be redone any more.
     */
    public synchronized void addSwell(float radiusRatio, PointF centerRatio, float strength) {
        while (points.size() > count) {
            points.remove(points.size() - 1);
        }
        points.add(new float[]{centerRatio.x, centerRatio.y, radiusRatio, strength});
        count++;
        uploadPoints();
    }

    /**
     * Changes the latest area. Without one, nothing happens.
     */
    public synchronized void updateSwell(float radiusRatio, PointF centerRatio, float strength) {
        if (count > 0) {
            points.set(count - 1, new float[]{centerRatio.x, centerRatio.y, radiusRatio, strength});
            uploadPoints();
        }
    }

    public synchronized void undo() {
        if (canUndo()) {
            count--;
            uploadPoints();
        }
    }

    public synchronized void redo() {
        if (canRedo()) {
            count++;
            uploadPoints();
        }
    }

    public synchronized boolean canUndo() {
        return count > 0;
    }

    public synchronized boolean canRedo() {
        return count < points.size();
    }

    /**
     * Only the first MAX_POINTS areas fit the shader's arrays; later ones are not drawn.
     */
    private void uploadPoints() {
        int used = Math.min(count, MAX_POINTS);
        float[] xs = new float[MAX_POINTS];
        float[] ys = new float[MAX_POINTS];
        float[] radii = new float[MAX_POINTS];
        float[] strengths = new float[MAX_POINTS];
        for (int i = 0; i < used; i++) {
            float[] point = points.get(i);
            xs[i] = point[0];
            ys[i] = point[1];
            radii[i] = point[2];
            strengths[i] = point[3];
        }
        setFloatArray(centerXLocation, xs);
        setFloatArray(centerYLocation, ys);
        setFloatArray(radiusLocation, radii);
        setFloatArray(strengthLocation, strengths);
        setInteger(countLocation, used);
    }
}
