/*
 * Briefly brings up a title-less fullscreen window that asks the system to dismiss the keyguard,
 * then closes it. launchIfAllowed starts it in a new task only when
 * LockerUtils.isKeyguardSecureLegacy returns true. onCreate registers a pre-draw listener that
 * fires once and posts finishRunnable on the activity's handler.
 */
package com.quatatro.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity that dismisses the keyguard and finishes itself shortly after its first draw.
 */
public class DismissKeyguradActivity extends Activity {
    /**
     * Created during construction, so it posts to the UI thread's looper and finish runs there.
     */
    private Handler handler = new Handler();
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content is attached to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so later redraws do not post additional
                // finish calls.
                getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

                // Finish after the first draw, delayed by a second when the lock check passes.
                handler.postDelayed(finishRunnable, LockerUtils.isKeyguardSecureLegacy(
                        DismissKeyguradActivity.this, false) ? 1000 : 0);
                // Returning true lets the pending frame draw normally.
                return true;
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    public static void launchIfAllowed(Context context) {
        if (LockerUtils.isKeyguardSecureLegacy(context, false)) {
            Intent intent = new Intent(context, DismissKeyguradActivity.class);
            // Needed because the caller may be a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
