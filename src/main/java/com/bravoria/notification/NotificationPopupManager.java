/*
 * Shows a single NotificationPopupView as an overlay window and removes it. show first hides any
 * current popup, then builds a new view, picks the window type and gravity, and adds it through
 * the WindowManager. hide removes it. The view calls hide itself on outside touches and key
 * events, and a tap on the popup also hides it. popupView and shown together track the one window
 * in place.
 */
package com.bravoria.notification;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bravoria.call.manager.CallManager;
import com.bravoria.utils.SystemCompat;

public class NotificationPopupManager {

    private volatile static NotificationPopupManager INSTANCE;
    private WindowManager windowManager;
    private Handler handler;
    /**
     * Becomes true only after addView succeeds; hide does nothing while it is false.
     */
    private boolean shown = false;
    private NotificationPopupView popupView;

    public static NotificationPopupManager getInstance() {
        if (INSTANCE == null) {
            synchronized (NotificationPopupManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotificationPopupManager();
                }
            }
        }
        return INSTANCE;
    }

    private NotificationPopupManager() {
        // The WindowManager is fetched once, from com.tormerio.app.framework.AppContext.getContext(), not from the
        // context given to show.
        windowManager = (WindowManager) com.tormerio.app.framework.AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        // The Handler uses the looper of the thread that first builds the singleton. hide clears
        // all its pending messages.
        handler = new Handler();
    }

    public void show(Context context) {
        show(context, null);
    }

    public void show(Context context, String descText) {
        // A popup that is already displayed is removed first.
        hide();
        // Any failure, such as a refused window, is only printed, and shown is not set.
        try {
            popupView = new NotificationPopupView(context);
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current fields, so a click that arrives after the popup was
                    // already hidden does nothing.
                    if (popupView != null && shown) {
                        hide();
                    }
                }
            });
            if (!TextUtils.isEmpty(descText)) {
                popupView.setDescText(descText);
            }
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // SystemCompat.useToastWindow selects a toast window; otherwise a phone overlay is
            // used, which from O is an application overlay.
            layoutParams.type = SystemCompat.useToastWindow ?
                    WindowManager.LayoutParams.TYPE_TOAST :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE;
            // Follows the same isBottomStyle flag that NotificationPopupView uses to pick its
            // layout, so the bottom layout sits at the bottom and the center layout is centered.
            if (CallManager.getInstance().getConfig().getNotificationGuideConfig().isBottomStyle()) {
                layoutParams.gravity = Gravity.BOTTOM;
            } else {
                layoutParams.gravity = Gravity.CENTER;
            }
            // NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it.
            // WATCH_OUTSIDE_TOUCH also reports those touches to the popup as ACTION_OUTSIDE, so
            // the view can hide itself.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            windowManager.addView(popupView, layoutParams);
            shown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        if (popupView != null && shown) {
            try {
                handler.removeCallbacksAndMessages(null);
                // Immediate removal detaches the view synchronously, so a show that follows at
                // once can add a fresh one.
                windowManager.removeViewImmediate(popupView);
                // If removal throws, popupView and shown stay set, and the next show tries hide
                // again.
                popupView = null;
                shown = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
