/*
 * A GPUImage view for the camera preview that turns touches into camera actions through the
 * attached CameraModule: a single-finger tap focuses at the touch point, and a pinch changes zoom.
 * Every event goes first to a scale detector, whose onScale calls zoom with the gesture's scale
 * factor. The tap path sends a focus point normalized to the view size and then asks for auto
 * focus.
 */
package com.lantavel.colorcam.engine.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lantavel.colorcam.engine.camera.module.CameraModule;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraPreview extends GPUImageView {

    private ScaleGestureDetector scaleDetector;
    private CameraModule cameraModule;
    /**
     * Marks a gesture that began with one finger and has had no second finger and no cancel; only
     * then does lifting the finger focus.
     */
    private boolean touchDown;

    public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
    }

    public void setCameraModule(CameraModule cameraModule) {
        this.cameraModule = cameraModule;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touchDown = true;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            touchDown = false;
            break;
        case MotionEvent.ACTION_UP:
            if (touchDown && cameraModule != null) {
                focusAt(event.getX(), event.getY());
                cameraModule.autoFocus();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            touchDown = false;
            break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void focusAt(float x, float y) {
        if (cameraModule != null) {
            // Coordinates are passed as fractions of the view size; for example, a tap at (540,
            // 960) on a 1080x1920 view gives (0.5, 0.5).
            cameraModule.setFocusPoint(x / getWidth(), y / getHeight());
        }
    }

    private void zoom(float scaleFactor) {
        if (cameraModule != null) {
            int maxZoomValue = cameraModule.getMaxZoom();
            List<Integer> zoomRatios = cameraModule.getZoomRatios();
            if (zoomRatios != null && zoomRatios.size() != 0
                    && maxZoomValue != 0) {
                int currentZoomValue = cameraModule.getZoom();
                // Zoom ratios are in hundredths, so 150 means 1.5x, and the list index is the zoom
                // value.
                float currentZoomRatio = zoomRatios.get(currentZoomValue) / 100f;
                float newZoomRatio = currentZoomRatio * scaleFactor;
                int newZoomValue;
                // A ratio at or below 1x snaps to index 0, and one at or above the top ratio snaps
                // to maxZoomValue. Otherwise the list is walked from the current index in the
                // pinch direction.
                if (newZoomRatio <= 1) {
                    newZoomValue = 0;
                } else if (newZoomRatio >= (zoomRatios.get(maxZoomValue) / 100f)) {
                    newZoomValue = maxZoomValue;
                } else {
                    newZoomValue = currentZoomValue;
                    if (scaleFactor > 1) {
                        // Zooming in picks the first ratio at or above the target. For example,
                        // with ratios 100, 120, 150 at index 1 (1.2x), a scale of 1.1 gives a
                        // target of 1.32 and index 2.
                        for (int i = currentZoomValue; i < zoomRatios.size(); i++) {
                            if (zoomRatios.get(i) / 100f >= newZoomRatio) {
                                newZoomValue = i;
                                break;
                            }
                        }
                    } else {
                        // Zooming out picks the first ratio at or below the target, searching
                        // downward from the current index.
                        for (int i = currentZoomValue; i >= 0; i--) {
                            if (zoomRatios.get(i) / 100f <= newZoomRatio) {
                                newZoomValue = i;
                                break;
                            }
                        }
                    }
                }
                // Clamped to the range 0..maxZoomValue before it is applied.
                newZoomValue = Math.min(maxZoomValue, Math.max(newZoomValue, 0));
                cameraModule.setZoom(newZoomValue);
            }
        }
    }

    private class PinchZoomListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor());
            return true;
        }
    }
}
