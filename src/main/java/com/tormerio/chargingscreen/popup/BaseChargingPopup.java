/*
 * Shows a popup view as its own window, added directly to the window manager, with layout
 * parameters built once in the constructor. Subclasses supply the layout resource, adjust the
 * parameters and provide the entry and exit animations. showWindow adds the window hidden and
 * waits for the first layout pass. It then makes the popup visible after 100 ms and calls
 * startAnimation. dismiss stops the animation, removes the window and drops pending handler
 * callbacks. All timed steps share the one handler, so clearing it in dismiss cancels both the
 * pending reveal and the 5 s auto-dismiss.
 */
package com.tormerio.chargingscreen.popup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

public abstract class BaseChargingPopup extends LinearLayout {

    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    protected ObjectAnimator animator;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the popup; construction must happen on a thread with a looper, normally the main
     * thread.
     */
    protected Handler handler = new Handler();
    protected View rootView;

    public BaseChargingPopup(Context context) {
        super(context);
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // The abstract hooks configureLayoutParams and getRootViewLayoutId run from this
        // superclass constructor, before any subclass field initializers or constructor body, so
        // overrides must not rely on subclass fields.
        initLayoutParams();
        rootView = LayoutInflater.from(context).inflate(getRootViewLayoutId(), this);
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();

        layoutParams.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        if (Build.VERSION.SDK_INT < 19) { // android versions below 4.4
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Let the popup extend outside the screen bounds
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Called last so that a subclass setting such as gravity overrides the defaults set above.
        configureLayoutParams();
    }

    public boolean show() {
        return showWindow(true);
    }

    /**
     * Returns false when addView throws and the popup never appears.
     */
    public boolean showWindow(boolean autoDismiss) {
        // Kept hidden until the first layout, when the measured height that subclass animations
        // slide from is known.
        rootView.setVisibility(INVISIBLE);
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(VISIBLE);
                        startAnimation();
                    }
                }, 100);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes the reveal run once rather than on every later
                    // layout pass.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        if (autoDismiss) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 5000);
        }

        return true;
    }

    public void dismiss() {
        stopAnimation();
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Drops the pending reveal and auto-dismiss runnables so neither fires after the window is
        // removed.
        handler.removeCallbacksAndMessages(null);
    }

    public abstract void configureLayoutParams();
    public abstract int getRootViewLayoutId();
    protected abstract void startAnimation();
    protected abstract void stopAnimation();
}
