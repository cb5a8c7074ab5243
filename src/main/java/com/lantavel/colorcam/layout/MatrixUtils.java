package com.lantavel.colorcam.layout;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.lantavel.colorcam.layout.shape.Polygon;

/**
 * Matrix maths for an ImageItem: its scale and angle, the least scale at which it covers its
 * shape's bounds, and the centre-crop matrix that fits it to the shape.
 */
class MatrixUtils {

    private static final float TOLERANCE = 0.01f;

    private MatrixUtils() {
    }

    /**
     * Length of the image's x axis after mapping, so flips do not make it negative.
     */
    static float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * Direction of the image's x axis in degrees, from -180 to 180.
     */
    static float getMatrixAngle(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * The scale at which the image, turned by its current angle, just covers the shape's bounds.
     */
    static float getMinScale(ImageItem item) {
        return getCoverScale(item, item.getRotation());
    }

    /**
     * True when the image, seen in its own turned frame, holds every corner of the shape's bounds.
     */
    static boolean coversShape(ImageItem item, float rotation) {
        RectF imageRect = new RectF();
        RectF shapeRect = new RectF();
        unrotatedRects(item, rotation, imageRect, shapeRect);
        return imageRect.left <= shapeRect.left + TOLERANCE
                && imageRect.top <= shapeRect.top + TOLERANCE
                && imageRect.right >= shapeRect.right - TOLERANCE
                && imageRect.bottom >= shapeRect.bottom - TOLERANCE;
    }

    /**
     * Gaps between the image and the shape's bounds as {leftX, leftY, rightX, rightY} in view
     * coordinates: the first pair is the gap at the image's left/top sides, the second the gap at
     * its right/bottom sides. Moving the image by minus their sum closes the gaps.
     */
    static float[] getImageIndents(ImageItem item) {
        float rotation = item.getRotation();
        RectF imageRect = new RectF();
        RectF shapeRect = new RectF();
        unrotatedRects(item, rotation, imageRect, shapeRect);

        float left = Math.max(0, imageRect.left - shapeRect.left);
        float top = Math.max(0, imageRect.top - shapeRect.top);
        float right = Math.min(0, imageRect.right - shapeRect.right);
        float bottom = Math.min(0, imageRect.bottom - shapeRect.bottom);

        // Back from the image's frame to view coordinates.
        float[] indents = new float[]{left, top, right, bottom};
        Matrix rotate = new Matrix();
        rotate.setRotate(rotation);
        rotate.mapVectors(indents);
        return indents;
    }

    /**
     * Centre-crop: the image is scaled to just cover the shape's bounds at the given angle and
     * centred on them.
     */
    static Matrix createFitMatrix(ImageItem item, float rotation) {
        RectF shapeBounds = new RectF(item.getShape().getBounds());
        float scale = getCoverScale(item, rotation);

        Matrix matrix = new Matrix();
        matrix.setTranslate(-item.getWidth() / 2f, -item.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(shapeBounds.centerX(), shapeBounds.centerY());
        return matrix;
    }

    private static float getCoverScale(ImageItem item, float rotation) {
        Polygon shape = item.getShape();
        float shapeWidth = shape.getMaxX() - shape.getMinX();
        float shapeHeight = shape.getMaxY() - shape.getMinY();
        double radians = Math.toRadians(rotation);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // The shape's bounds as seen from the turned image.
        double neededWidth = shapeWidth * cos + shapeHeight * sin;
        double neededHeight = shapeWidth * sin + shapeHeight * cos;
        return (float) Math.max(neededWidth / item.getWidth(), neededHeight / item.getHeight());
    }

    /**
     * Turns the image corners and the shape's bounds back by rotation, so the image is axis
     * aligned, and gives the bounds of both in that frame.
     */
    private static void unrotatedRects(ImageItem item, float rotation, RectF imageRect, RectF shapeRect) {
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-rotation);

        float[] imageCorners = item.getMappedCorners().clone();
        unrotate.mapPoints(imageCorners);
        boundsOf(imageCorners, imageRect);

        RectF bounds = item.getShape().getBounds();
        float[] shapeCorners = new float[]{
                bounds.left, bounds.top,
                bounds.right, bounds.top,
                bounds.right, bounds.bottom,
                bounds.left, bounds.bottom,
        };
        unrotate.mapPoints(shapeCorners);
        boundsOf(shapeCorners, shapeRect);
    }

    private static void boundsOf(float[] points, RectF out) {
        out.set(points[0], points[1], points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            out.union(points[i], points[i + 1]);
        }
    }
}
