/*
 * Builder collects the texts, image, listeners and cancel settings, then its show copies them into
 * a new CustomAlert and shows it. The alert's onCreate binds those values to the custom_alert
 * layout views when the dialog is first created. The alert's show sets a window type when its
 * context is not an Activity, and on some platform versions it returns without showing. The
 * builder then calls the dismiss listener itself if the alert is not showing, so callers hear of
 * the alert's end either way.
 */
package com.tormerio.keyboardutils.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

/**
 * An alert with a close button, a top image, a title, a message and one button; the button runs its
 * listener and closes the alert. Built with Builder; without an Activity it opens as an overlay window.
 */
public class CustomAlert extends Dialog {

    /**
     * Kept only so show can tell an Activity context from any other context.
     */
    private final Context context;
    private String title;
    private String message;
    /**
     * 0 means no image, and onCreate then hides the image view.
     */
    private int topImageResource;
    private String positiveText;
    private View.OnClickListener positiveListener;
    /**
     * onCreate makes the negative button visible and wires it only when this text is non-null.
     */
    private String negativeText;
    private View.OnClickListener negativeListener;

    private CustomAlert(Context context) {
        // A light, title-less device dialog theme; the layout supplies its own title view.
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alert);
        ImageView topImage = (ImageView) findViewById(R.id.custom_alert_top_image);
        if (topImageResource != 0) {
            topImage.setImageResource(topImageResource);
        } else {
            topImage.setVisibility(View.GONE);
        }
        // A way out for an alert that is not cancelable: it closes without running either button.
        findViewById(R.id.custom_alert_close_button).setOnClickListener(v -> dismiss());
        ((TextView) findViewById(R.id.custom_alert_title)).setText(title);
        ((TextView) findViewById(R.id.custom_alert_message)).setText(message);
        TextView button = (TextView) findViewById(R.id.custom_alert_positive_button);
        button.setText(positiveText);
        // The listener runs before dismiss, so a dismiss listener hears of the close only after
        // the button's action has run.
        button.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
            dismiss();
        });
        if (negativeText != null) {
            TextView negative = (TextView) findViewById(R.id.custom_alert_negative_button);
            negative.setVisibility(View.VISIBLE);
            negative.setText(negativeText);
            negative.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
            });
        }
    }

    @Override
    public void show() {
        Window window = getWindow();
        // An Activity has a window token for a plain dialog window; any other context needs a
        // system window type for the dialog to be added.
        if (!(context instanceof Activity) && window != null) {
            // Without overlay permission a toast window is the only one an app may add, and from O not even that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                // Returns before super.show, so isShowing stays false and Builder.show calls the
                // dismiss listener itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return;
                }
                window.setType(WindowManager.LayoutParams.TYPE_TOAST);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O, apps with overlay permission must use this type for windows drawn over
                // other apps.
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                // Before O, with overlay permission or below M, the older system alert type is
                // used.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        super.show();
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private int topImageResource;
        private String positiveText;
        private View.OnClickListener positiveListener;
        private String negativeText;
        private View.OnClickListener negativeListener;
        /**
         * Both default to true, so back and an outside touch close the alert unless the caller
         * turns them off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private DialogInterface.OnDismissListener dismissListener;

        /** An alert over whatever is on screen (an overlay window). */
        public Builder() {
            // Uses the app-wide context, which is not an Activity, so the alert takes the overlay
            // path in show.
            this(AppContext.getContext());
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTopImageResource(int resId) {
            this.topImageResource = resId;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Each call builds a new alert from the builder's current values, so one builder can show
         * several alerts.
         */
        public CustomAlert show() {
            CustomAlert alert = new CustomAlert(context);
            alert.title = title;
            alert.message = message;
            alert.topImageResource = topImageResource;
            alert.positiveText = positiveText;
            alert.positiveListener = positiveListener;
            alert.negativeText = negativeText;
            alert.negativeListener = negativeListener;
            // These are set before show, so they are in place for the first display and for the
            // check below.
            alert.setCancelable(cancelable);
            alert.setCanceledOnTouchOutside(canceledOnTouchOutside);
            alert.setOnDismissListener(dismissListener);
            alert.show();
            // An alert that could not be shown still frees what its caller took for it.
            if (!alert.isShowing() && dismissListener != null) {
                dismissListener.onDismiss(alert);
            }
            return alert;
        }
    }
}
