/*
 * setImage records the image size and resets the zoom. The scale detector and single-finger moves
 * in onTouchEvent change displayMatrix, and every change goes through onDisplayMatrixChanged. That
 * method constrains the matrix, hands a copy to the renderer and reports the on-screen image
 * rectangle, which is the base matrix followed by the zoom.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * GPUImageView that fits its image (CENTER_INSIDE) and lets the user zoom with two fingers and
 * pan. The base matrix maps image pixels to the fitted view frame; the display matrix is the zoom
 * on top of it, in view pixels, handed to the renderer as its transform.
 */
public class FilterGpuImageView extends GPUImageView {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF displayRect);
    }

    private final Matrix displayMatrix = new Matrix();
    /**
     * Upper bound for the zoom factor, applied in onScale; the lower bound is 1, the fitted size.
     */
    private float maxScale = 4f;
    private int imageWidth;
    private int imageHeight;
    private OnMatrixChangedListener matrixChangedListener;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * Pointer count of the previous touch event, used to skip pans on the event where a finger
     * lands or lifts.
     */
    private int lastPointerCount;

    public FilterGpuImageView(Context context) {
        this(context, null);
    }

    public FilterGpuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // The new zoom is clamped to 1..maxScale and applied as a ratio about the pinch
                // focus. For example, scale 2 with factor 3 and max 4 gives target 4 and a ratio
                // of 2.
                float target = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
                displayMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                onDisplayMatrixChanged();
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixChangedListener = listener;
    }

    @Override
    public void setImage(Bitmap bitmap) {
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // A new image starts unzoomed.
        displayMatrix.reset();
        super.setImage(bitmap);
        onDisplayMatrixChanged();
    }

    /** The rendered image with the filter, at the image's own size. */
    public Bitmap captureBitmap() {
        return getBitmapWithFilterApplied();
    }

    /** The zoom in view pixels. */
    public Matrix getDisplayMatrix(Matrix out) {
        if (out == null) {
            out = new Matrix();
        }
        out.set(displayMatrix);
        return out;
    }

    /** Image pixels to the fitted, unzoomed view frame. */
    public Matrix getBaseMatrix(Matrix out) {
        if (out == null) {
            out = new Matrix();
        }
        out.reset();
        // Before layout or without an image, the identity matrix is returned.
        if (imageWidth > 0 && imageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            out.setRectToRect(new RectF(0, 0, imageWidth, imageHeight), new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
        }
        return out;
    }

    private float currentScale() {
        float[] v = new float[9];
        displayMatrix.getValues(v);
        // displayMatrix only gets uniform scales and translations, so its x scale entry is the
        // zoom factor.
        return v[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        Matrix m = getBaseMatrix(null);
        m.postConcat(displayMatrix);
        m.mapRect(rect);
        return rect;
    }

    private void constrain() {
        // At zoom 1 or below, any pan is dropped and the image returns to its fitted place.
        if (currentScale() <= 1f) {
            displayMatrix.reset();
            return;
        }
        RectF rect = getDisplayRect();
        float dx = 0, dy = 0;
        // On each axis, an image no wider than the view is centred; a larger one is shifted so
        // that no gap shows between its edge and the view's edge.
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
        displayMatrix.postTranslate(dx, dy);
    }

    private void onDisplayMatrixChanged() {
        constrain();
        // A copy, so later edits to displayMatrix do not change the matrix already given to the
        // renderer.
        setTransformMatrix(new Matrix(displayMatrix));
        if (matrixChangedListener != null) {
            matrixChangedListener.onMatrixChanged(getDisplayRect());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The pan follows the centroid of all pointers, so two-finger drags also move the image.
        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Pans only while zoomed in and only when the finger count is unchanged, so a
                // finger landing or lifting does not make the image jump.
                if (count == lastPointerCount && currentScale() > 1f) {
                    displayMatrix.postTranslate(x - lastX, y - lastY);
                    onDisplayMatrixChanged();
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        lastPointerCount = count;
        // Always consumes the event so the whole gesture keeps arriving here.
        return true;
    }
}
