/*
 * Shows a drawable through two matrices. One is a fit matrix that centres the image in the padded
 * view, rebuilt when the image or the view size changes. The other is a zoom matrix in view pixels
 * that gestures change. Each change goes through applyMatrix, which sets the fit followed by the
 * zoom as the image matrix while the scale type is MATRIX, then tells every matrix listener so
 * overlays can follow the zoom. Pinch keeps the zoom in 1..4, double tap toggles between unzoomed
 * and 2×, scrolls pan, and constrain keeps the image centred or edge to edge after gesture
 * changes.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Image view that fits its image in the view and lets the user zoom (pinch, double tap) and pan.
 * The zoom is kept as a matrix in view pixels applied after the fit ("current matrix"); the
 * image matrix is the fit followed by that zoom.
 */
public class ZoomImageView extends ImageView {

    public interface OnMatrixChangeListener {
        void onMatrixChanged(ZoomImageView sourceView);
    }

    /**
     * Upper bound of the zoom scale during a pinch.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final List<OnMatrixChangeListener> matrixListeners = new ArrayList<>();
    private boolean doubleTapDisabled;
    private boolean zoomEnable = true;
    private boolean singleScrollEnable = true;
    /**
     * Size of the last image set, -1 for none; it tells a new image apart from an edit of the
     * current one.
     */
    private int lastDrawableWidth = -1;
    private int lastDrawableHeight = -1;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is off while zoom is off, and with single scroll off it needs two
                // fingers.
                if (!zoomEnable || (!singleScrollEnable && e2.getPointerCount() < 2)) {
                    return false;
                }
                // The distances are the previous minus the current position, so they are negated
                // to move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                constrain();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapDisabled || !zoomEnable) {
                    return false;
                }
                // Above 1.01 (any zoom in, with slack for float error) a double tap goes back to
                // the fit; otherwise it zooms 2× around the tapped point.
                if (getCurrentScale() > 1.01f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    constrain();
                }
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!zoomEnable) {
                    return false;
                }
                float scale = getCurrentScale();
                float factor = detector.getScaleFactor();
                // Clamping the target and recomputing the factor keeps the scale in 1..4; e.g. at
                // scale 3 a factor of 1.5 would give 4.5, so the factor becomes 4/3.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                constrain();
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        // Returning to MATRIX sets the fit and zoom again, since under other scale types ImageView
        // places the drawable itself.
        if (scaleType == ScaleType.MATRIX) {
            applyMatrix();
        }
    }

    public void setDoubleTapDisabled(boolean disabled) {
        doubleTapDisabled = disabled;
    }

    public void setZoomEnable(boolean enable) {
        zoomEnable = enable;
    }

    public void setSingleScrollEnable(boolean enable) {
        singleScrollEnable = enable;
    }

    public void addOnMatrixChangeListener(OnMatrixChangeListener listener) {
        matrixListeners.add(listener);
    }

    /** The zoom applied on top of the fit, in view pixels. */
    public Matrix getCurrentMatrix(Matrix out) {
        if (out == null) {
            out = new Matrix();
        }
        // The zoom is copied into out, so callers can change the result without touching the zoom;
        // null allocates a new matrix.
        out.set(zoomMatrix);
        return out;
    }

    /** The matrix that maps image pixels to view pixels. */
    public Matrix getCurrentImageMatrix(Matrix out) {
        if (out == null) {
            out = new Matrix();
        }
        if (getScaleType() == ScaleType.MATRIX) {
            // Fit first, then zoom: postConcat applies the zoom to the fitted image in view
            // pixels.
            out.set(baseMatrix);
            out.postConcat(zoomMatrix);
        } else {
            // Under another scale type the ImageView's own matrix is returned and the zoom is
            // ignored.
            out.set(getImageMatrix());
        }
        return out;
    }

    /** Bounds of the image as shown, in view pixels. */
    public RectF getImageRect(RectF out) {
        if (out == null) {
            out = new RectF();
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            out.setEmpty();
            return out;
        }
        out.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // E.g. a 1000×500 image in a 500×500 view fits at 0.5 to 500×250 with top 125; a 2× zoom
        // about the centre then gives the rect from (-250, 0) to (750, 500).
        getCurrentImageMatrix(null).mapRect(out);
        return out;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null) {
            // Called from the superclass constructor before the fields are set; the fit is set on layout.
            return;
        }
        // A null drawable counts as -1 by -1, the start value, so clearing when no image was set
        // leaves the zoom alone.
        int w = drawable == null ? -1 : drawable.getIntrinsicWidth();
        int h = drawable == null ? -1 : drawable.getIntrinsicHeight();
        // A new image of another size starts unzoomed; an image of the same size (an edit of the
        // one shown) keeps the zoom.
        if (w != lastDrawableWidth || h != lastDrawableHeight) {
            zoomMatrix.reset();
            lastDrawableWidth = w;
            lastDrawableHeight = h;
        }
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        // Reset first so that a missing image or an unlaid-out view leaves the fit as identity.
        baseMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            // CENTER keeps the aspect ratio and centres the image inside the padding.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getCurrentScale() {
        // Reads only the x-scale. That equals the zoom because this class changes the zoom only by
        // uniform scales, translations and resets.
        return MatrixUtils.getMatrixValues(zoomMatrix)[Matrix.MSCALE_X];
    }

    /** Keeps the zoomed image covering the view where it is larger than the view. */
    private void constrain() {
        float scale = getCurrentScale();
        // A zoom below 1 is dropped back to the fit.
        if (scale < 1f) {
            zoomMatrix.reset();
            return;
        }
        RectF rect = getImageRect(null);
        float dx = 0, dy = 0;
        // On each axis, an image no larger than the view is centred, and a larger one is shifted
        // so no gap shows at either edge; e.g. a wider image whose left edge sits at 20 moves by
        // -20.
        if (rect.width() <= getWidth()) {
            dx = getWidth() / 2f - rect.centerX();
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = getHeight() / 2f - rect.centerY();
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // The shift is applied after the zoom, in view pixels, so the shown image moves by exactly
        // dx, dy.
        zoomMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        if (getScaleType() == ScaleType.MATRIX) {
            setImageMatrix(getCurrentImageMatrix(null));
        }
        // A copy of the list is walked, so a listener may add listeners during the call without
        // breaking the loop.
        for (OnMatrixChangeListener listener : new ArrayList<>(matrixListeners)) {
            listener.onMatrixChanged(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the view always claims the touch, so it is not
        // passed on to views behind it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // super still runs the view's own click handling.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Small helpers for matrices, rects and points.
     */
    public static class MatrixUtils {

        public static float[] getMidpoint(float x0, float y0, float x1, float y1) {
            return new float[]{(x0 + x1) / 2f, (y0 + y1) / 2f};
        }

        public static RectF obtainRect(float left, float top, float right, float bottom) {
            return new RectF(left, top, right, bottom);
        }

        public static void recycleRect(RectF rect) {
        }

        public static Matrix obtainMatrix() {
            return new Matrix();
        }

        public static Matrix copyMatrix(Matrix matrix) {
            // A null matrix yields a new identity matrix; otherwise a copy of it is returned.
            return matrix == null ? new Matrix() : new Matrix(matrix);
        }

        public static void recycleMatrix(Matrix matrix) {
        }

        public static float[] getMatrixValues(Matrix matrix) {
            // The nine values in row-major order, to be indexed with the Matrix.M constants.
            float[] values = new float[9];
            matrix.getValues(values);
            return values;
        }
    }
}
