/*
 * A RelativeLayout that hands touch interception and handling to an optional listener, so outside
 * code can claim gestures over the preview; with no listener, both fall back to the standard
 * RelativeLayout behaviour.
 */
package com.lantavel.colorcam.engine.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CameraPreviewHolder extends RelativeLayout {

    private TouchEventListener touchListener;

    public CameraPreviewHolder(Context context) {
        super(context);
    }

    public CameraPreviewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(TouchEventListener listener) {
        touchListener = listener;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A true result from interceptTouch takes the rest of the gesture away from child views
        // and routes it to handleTouch.
        return touchListener == null ? super.onInterceptTouchEvent(event) : touchListener.interceptTouch(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchListener == null ? super.onTouchEvent(event) : touchListener.handleTouch(event);
    }


    public interface TouchEventListener {
        boolean interceptTouch(MotionEvent event);

        boolean handleTouch(MotionEvent event);
    }
}
