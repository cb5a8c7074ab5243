/*
 * Keeps one drawable placed inside a polygonal cell. A Matrix maps the drawable's intrinsic-size
 * rectangle onto the canvas, and each draw clips to the shape's path before applying that matrix.
 * Gestures work against a snapshot: saveMatrix copies the matrix, and the restore methods rebuild
 * from that copy, so offsets and factors are totals rather than cumulative. snapInside and
 * animateToFit compare the mapped image bounds with the shape's bounding box and move or scale the
 * image until it covers it, either at once or through one shared ValueAnimator.
 */
package com.lantavel.colorcam.layout;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lantavel.colorcam.layout.shape.Polygon;
import com.lantavel.colorcam.layout.shape.Segment;

public class ImageItem {

    private Drawable drawable;
    /**
     * Held by reference, not copied, so the Matrix passed to the constructor is changed by every
     * transform here.
     */
    private Matrix matrix;

    private final PointF pivot;
    private final PointF center;
    private final RectF tmpBounds;
    private Polygon shape;
    private float[] corners;
    private float[] mappedCorners;
    private Matrix savedMatrix;
    private Rect bounds;
    /**
     * One animator serves both snap and fit animations; starting either ends the running one and
     * replaces its listener.
     */
    private ValueAnimator animator;
    /**
     * Last offset passed to translateBy; drawWithAlpha shifts its clip path by it, and setMatrix
     * resets it to zero.
     */
    private float offsetX;
    private float offsetY;
    private float shiftX;
    private float shiftY;
    private int animDuration = 300;
    private Matrix tmpMatrix;

    ImageItem(Drawable drawable, Polygon shape, Matrix matrix) {
        this.drawable = drawable;
        this.shape = shape;
        this.matrix = matrix;

        savedMatrix = new Matrix();
        // The drawable is laid out at its intrinsic size from the origin, so only the matrix
        // places it; the corners below trace the same rectangle clockwise from top-left.
        bounds = new Rect(0, 0, getWidth(), getHeight());
        corners = new float[]{
                0, 0,
                getWidth(), 0,
                getWidth(), getHeight(),
                0, getHeight(),
        };
        mappedCorners = new float[8];
        tmpBounds = new RectF();

        pivot = new PointF(shape.getCenterX(), shape.getCenterY());
        center = new PointF();

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new DecelerateInterpolator());

        tmpMatrix = new Matrix();
    }

    void draw(Canvas canvas) {
        drawClipped(canvas, 255);
    }

    private void drawClipped(Canvas canvas, int alpha) {
        canvas.save();
        canvas.clipPath(shape.getPath());
        canvas.concat(matrix);
        drawable.setBounds(bounds);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Unlike draw, this clips to a copy of the shape path moved by the last translateBy offset, so
     * the shape's own path stays untouched and the clip window follows the dragged image.
     */
    public void drawWithAlpha(Canvas canvas, int alpha) {
        canvas.save();
        Path path = new Path();
        path.addPath(shape.getPath());
        path.offset(offsetX, offsetY);
        canvas.clipPath(path);
        canvas.concat(matrix);
        drawable.setBounds(bounds);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }

    public Polygon getShape() {
        return shape;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // Bounds and corners depend on the new drawable's intrinsic size, so they are rebuilt; the
        // matrix is kept.
        bounds = new Rect(0, 0, getWidth(), getHeight());
        corners = new float[]{
                0, 0,
                getWidth(), 0,
                getWidth(), getHeight(),
                0, getHeight(),
        };
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    public boolean containsPoint(float pX, float pY) {
        return shape.containsPoint(pX, pY);
    }

    public boolean crossesEdge(Segment edge) {
        return false;
    }

    void setShiftX(float shiftX) {
        this.shiftX = shiftX;
    }

    void setShiftY(float shiftY) {
        this.shiftY = shiftY;
    }

    /**
     * Returns the shared tmpBounds, which the next call overwrites, so a caller that needs the
     * value later must copy it.
     */
    private RectF getMappedBounds() {
        matrix.mapRect(tmpBounds, new RectF(bounds));
        return tmpBounds;
    }

    private PointF getMappedCenter() {
        getMappedBounds();
        center.x = tmpBounds.centerX();
        center.y = tmpBounds.centerY();
        return center;
    }

    private float getScale() {
        return MatrixUtils.getMatrixScale(matrix);
    }

    float getRotation() {
        return MatrixUtils.getMatrixAngle(matrix);
    }

    float[] getMappedCorners() {
        matrix.mapPoints(mappedCorners, corners);
        return mappedCorners;
    }

    /**
     * True when the mapped image rectangle reaches or passes the shape's bounding box on all four
     * sides; edges that exactly touch count as inside.
     */
    boolean isInsideBounds() {
        RectF bounds = getMappedBounds();
        return !(bounds.left > shape.getMinX())
                && !(bounds.top > shape.getMinY())
                && !(bounds.right < shape.getMaxX())
                && !(bounds.bottom < shape.getMaxY());
    }

    boolean isScaleFitted() {
        return MatrixUtils.getMatrixScale(matrix) >= MatrixUtils.getMinScale(this);
    }

    void saveMatrix() {
        savedMatrix.set(matrix);
    }

    /**
     * Starting from the snapshot makes the offsets totals since saveMatrix, so repeated gesture
     * updates do not add up.
     */
    void restoreAndTranslate(float offsetX, float offsetY) {
        matrix.set(savedMatrix);
        translate(offsetX, offsetY);
    }

    void translateBy(float offsetX, float offsetY) {
        restoreAndTranslate(offsetX, offsetY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private void restoreAndScale(float scaleX, float scaleY, PointF pivot) {
        matrix.set(savedMatrix);
        scaleAround(scaleX, scaleY, pivot);
    }

    /**
     * Both steps are post-concatenated, so the translation comes first and the scale around pivot
     * then applies to it as well, in canvas coordinates.
     */
    void scaleAndTranslate(float scaleX, float scaleY, PointF pivot, float translateX, float translateY) {
        matrix.set(savedMatrix);
        translate(translateX, translateY);
        scaleAround(scaleX, scaleY, pivot);
    }

    void scaleBy(float scaleX, float scaleY) {
        matrix.postScale(scaleX, scaleY);
        snapInside(null);
    }

    void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        snapInside(null);
        offsetX = 0;
        offsetY = 0;
    }

    void translate(float dX, float dY) {
        matrix.postTranslate(dX, dY);
    }

    void scaleAround(float scaleX, float scaleY, PointF pivot) {
        matrix.postScale(scaleX, scaleY, pivot.x, pivot.y);
    }

    void flipVertical() {
        matrix.postScale(1, -1, shape.getCenterX(), shape.getCenterY());
    }

    void flipHorizontal() {
        matrix.postScale(-1, 1, shape.getCenterX(), shape.getCenterY());
    }

    /**
     * Rotates around the shape's bounding-box center. It then restores coverage in two steps: it
     * scales up if the scale is below MatrixUtils' minimum, and it shifts by the image indents if
     * the shape is still not covered.
     */
    void rotate(float rotation) {
        matrix.postRotate(rotation, shape.getCenterX(), shape.getCenterY());

        // keep the image at least large enough to cover the shape
        float minScale = MatrixUtils.getMinScale(this);
        if (getScale() < minScale) {
            PointF center = new PointF();
            center.set(getMappedCenter());
            // Both getScale calls read the matrix before scaleAround runs, so the factor lands
            // exactly on the minimum: a scale of 0.8 with a minimum of 1.0 gives 1.25. The pivot
            // is a copy of the shared center.
            scaleAround(minScale / getScale(), minScale / getScale(), center);
        }

        if (!MatrixUtils.coversShape(this, getRotation())) {
            float[] corners = MatrixUtils.getImageIndents(this);
            float translateX = -(corners[0] + corners[2]);
            float translateY = -(corners[1] + corners[3]);
            translate(translateX, translateY);
        }
    }

    /**
     * Must follow saveMatrix, because each frame rebuilds from the snapshot and adds the animated
     * fraction of dX and dY: a dX of 40 at a value of 0.5 moves the image 20. Ending the running
     * animation first jumps it to its last frame, and clearing the old listeners stops two
     * listeners from writing the matrix.
     */
    private void animateTranslate(final View invalidatee, final float dX, final float dY) {
        animator.end();
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translateX = dX * (float) animation.getAnimatedValue();
                float translateY = dY * (float) animation.getAnimatedValue();
                restoreAndTranslate(translateX, translateY);
                invalidatee.invalidate();
            }
        });
        animator.setDuration(animDuration);
        animator.start();
    }

    void snapInside(View invalidatee) {
        if (!isInsideBounds()) {
            saveMatrix();
            RectF mapped = getMappedBounds();
            float dX = 0;
            float dY = 0;
            // Each gap is closed by moving the image toward the shape: a mapped left of 10 against
            // a shape minX of 0 gives a dX of -10. The right and bottom checks run later, so when
            // both sides of an axis show a gap, their value is the one kept.
            if (mapped.left > shape.getMinX()) {
                dX = shape.getMinX() - mapped.left;
            }
            if (mapped.top > shape.getMinY()) {
                dY = shape.getMinY() - mapped.top;
            }
            if (mapped.right < shape.getMaxX()) {
                dX = shape.getMaxX() - mapped.right;
            }
            if (mapped.bottom < shape.getMaxY()) {
                dY = shape.getMaxY() - mapped.bottom;
            }
            if (invalidatee == null) {
                translate(dX, dY);
            } else {
                animateTranslate(invalidatee, dX, dY);
            }
        }
    }

    void animateToFit(final View invalidatee, boolean onInit) {
        if (!isInsideBounds()) {
            // On first layout, the fit matrix from MatrixUtils replaces the current one at once;
            // setMatrix then snaps it inside and clears the drag offset.
            if (onInit) {
                setMatrix(MatrixUtils.createFitMatrix(this, 0));
            } else {
                saveMatrix();

                final float scale = getScale();
                final float targetScale = MatrixUtils.getMinScale(this);
                final PointF centerPoint = new PointF();
                // Copied because the listener reads this pivot on every frame, while the shared
                // center field may be overwritten in the meantime.
                centerPoint.set(getMappedCenter());

                // The final transform is previewed on tmpMatrix to find how far the image, once
                // scaled to the minimum, must still move; the gap checks work as in snapInside.
                tmpMatrix.set(matrix);
                tmpMatrix.postScale(targetScale / scale, targetScale / scale, centerPoint.x, centerPoint.y);
                RectF scaledBounds = new RectF(bounds);
                tmpMatrix.mapRect(scaledBounds);
                float dx = 0;
                float dy = 0;
                if (scaledBounds.left > shape.getMinX()) {
                    dx = shape.getMinX() - scaledBounds.left;
                }
                if (scaledBounds.top > shape.getMinY()) {
                    dy = shape.getMinY() - scaledBounds.top;
                }
                if (scaledBounds.right < shape.getMaxX()) {
                    dx = shape.getMaxX() - scaledBounds.right;
                }
                if (scaledBounds.bottom < shape.getMaxY()) {
                    dy = shape.getMaxY() - scaledBounds.bottom;
                }

                animator.end();
                animator.removeAllUpdateListeners();
                final float finalDy = dy;
                final float finalDx = dx;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = (float) animation.getAnimatedValue();
                        // Scale is interpolated linearly in the animated value and expressed
                        // relative to the snapshot: a scale of 0.5, a target of 1.0 and a value of
                        // 0.5 give 0.75, a factor of 1.5. That factor is applied about the saved
                        // center, and then the matching share of the translation follows.
                        float currentScale = scale + (targetScale - scale) * fraction;
                        float scaleFactor = currentScale / scale;

                        float translateX = finalDx * fraction;
                        float translateY = finalDy * fraction;
                        restoreAndScale(scaleFactor, scaleFactor, centerPoint);
                        translate(translateX, translateY);
                        invalidatee.invalidate();
                    }
                });
                animator.setDuration(animDuration);
                animator.start();
            }
        }
    }

    public void setShape(Polygon shape) {
        this.shape = shape;
    }

    boolean isAnimating() {
        return animator.isRunning();
    }

    void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }
}
