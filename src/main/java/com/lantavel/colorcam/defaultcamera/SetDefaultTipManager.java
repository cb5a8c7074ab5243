/*
 * A lazily created singleton that holds at most one wizard banner, adds it through
 * FloatWindowHelper and takes it down again. showTip builds and adds a banner only when none is
 * held, and hideTip starts its exit animation. When that animation ends it calls removeTip, which
 * detaches the view and clears the reference so that a later showTip builds a new banner. On
 * creation the manager also listens for the phone ringing and hides the banner when a call comes
 * in.
 */
package com.lantavel.colorcam.defaultcamera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.ThreadHelper;

public class SetDefaultTipManager {

    private static SetDefaultTipManager instance;

    private WindowManager.LayoutParams layoutParams;

    private ResolverWizardView tipView;
    private boolean enabled = true;

    private FloatWindowHelper floatWindow;


    private SetDefaultTipManager() {
        // listen is always run on the main thread, either directly or by posting, so the
        // PhoneStateListener is created there and its callbacks arrive on that thread.
        final Runnable listenTask = new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephonyManager  = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            SetDefaultTipManager.this.dismissOnCall();
                        }
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listenTask.run();
        } else {
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listenTask.run();
                }
            });
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers, each registering its
     * own call listener.
     */
    public synchronized static SetDefaultTipManager getInstance() {
        if (instance == null) {
            instance = new SetDefaultTipManager();
        }

        return instance;
    }

    boolean showTip(Context context) {
        if (!enabled) {
            Logger.debug("FloatWindowManager", "Disable at now");
            return false;
        }
        try {
            // A banner that is already held is reused. A second call adds nothing and still
            // returns true.
            if (tipView == null) {
                tipView = new ResolverWizardView(context);
                // Built once and kept across banners. The parameters ask for an overlay window,
                // which FloatWindowHelper swaps for an application window when overlay permission
                // is missing.
                if (layoutParams == null) {
                    layoutParams = createDefaultLayoutParams();
                    layoutParams.gravity = Gravity.TOP;
                }

                tipView.setLayoutParams(layoutParams);
                getFloatWindow().addViewWithActivityFallback(tipView, layoutParams);
                tipView.animateIn(getFloatWindow());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Error creating select default tip: " + e.getMessage());
            return false;
        }
    }

    void hideTip() {
        if (tipView != null) {
            tipView.animateOut();
        }
    }

    /**
     * Removal errors are ignored and the reference is cleared in every case, so a later showTip
     * builds a fresh banner.
     */
    public void removeTip() {
        if (tipView != null) {
            try {
                getFloatWindow().removeViewFromItsWindow(tipView);
            } catch (Exception ignored) {
            }
        }
        tipView = null;
    }

    public void dismissOnCall() {
        hideTip();
    }

    private WindowManager.LayoutParams createDefaultLayoutParams() {
        return createLayoutParams(true);
    }

    /**
     * From API 26 (O) overlays must use TYPE_APPLICATION_OVERLAY, and older releases use
     * TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets key input go to the window underneath.
     */
    private WindowManager.LayoutParams createLayoutParams(boolean shouldNotFocus) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (shouldNotFocus) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        return layoutParams;
    }

    /**
     * Created on first use, so the window manager is only fetched once a banner is shown or
     * removed.
     */
    protected FloatWindowHelper getFloatWindow() {
        if (floatWindow == null) {
            floatWindow = new FloatWindowHelper();
        }
        return floatWindow;
    }

}
