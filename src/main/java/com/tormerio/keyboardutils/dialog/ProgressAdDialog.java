package com.tormerio.keyboardutils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.keyboardutils.ads.NativeAdView;

/**
 * Progress dialog for a job that runs at least a fixed time, with a native ad under the progress
 * bar. It shows the title while the job runs; once the job reports 100 and the time is up, it shows
 * the success title. It then closes by itself when no ad was loaded, or stays with the ad until it
 * is dismissed. The listener hears the end once.
 */
public class ProgressAdDialog extends Dialog {

    public interface OnFinishListener {
        void onFinish(boolean completed, boolean dismissClicked);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView iconView;
    private final TextView titleView;
    private final ProgressBar progressBar;
    private final NativeAdView adView;

    private boolean showProgress;
    private String successTitle;
    private OnFinishListener listener;
    private int durationMs;
    private long shownAt;
    private int progress;
    private boolean completed;
    private boolean finished;

    public ProgressAdDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        content.addView(iconView);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView = new NativeAdView(context);
        content.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(false);
        // Closing the dialog by hand after success counts as a dismiss click.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyFinish(completed, completed);
            }
        });
    }

    public void setIconImageVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    public void setLoadingTextSize(float size) {
        titleView.setTextSize(size);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * The icon and subtitle are optional. The job is shown for at least durationMs; a cancelable
     * dialog may be closed with back while it runs.
     */
    public void setup(Drawable icon, CharSequence subtitle, String title, String successTitle, String placement,
                      OnFinishListener listener, int durationMs, boolean cancelable) {
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        titleView.setText(subtitle == null ? title : title + "\n" + subtitle);
        this.successTitle = successTitle;
        this.listener = listener;
        this.durationMs = durationMs;
        setCancelable(cancelable);
        progressBar.setVisibility(showProgress ? ViewGroup.VISIBLE : ViewGroup.GONE);
        adView.loadAd(placement);
    }

    @Override
    public void show() {
        super.show();
        shownAt = SystemClock.uptimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkCompleted();
            }
        }, durationMs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        checkCompleted();
    }

    private void checkCompleted() {
        if (completed || finished || progress < 100 || SystemClock.uptimeMillis() - shownAt < durationMs) {
            return;
        }
        completed = true;
        titleView.setText(successTitle);
        if (!adView.isAdLoaded()) {
            notifyFinish(true, false);
            dismiss();
        }
    }

    /**
     * Closes the dialog before the job completed; the listener hears an unfinished end.
     */
    public void dismissDialog() {
        handler.removeCallbacksAndMessages(null);
        notifyFinish(completed, false);
        if (isShowing()) {
            dismiss();
        }
    }

    private void notifyFinish(boolean completed, boolean dismissClicked) {
        if (!finished) {
            finished = true;
            handler.removeCallbacksAndMessages(null);
            adView.destroy();
            if (listener != null) {
                listener.onFinish(completed, dismissClicked);
            }
        }
    }
}
