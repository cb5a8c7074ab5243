/*
 * Builds a styled alert dialog from values that setters store, then inflates and fills its layout
 * in onCreate. Callers set the title, message, icon and button text and listeners first, then call
 * show. show refuses to open without positive text. onCreate runs when the dialog first shows and
 * reads the stored fields to pick a one- or two-button row, size the dialog to the screen, and
 * choose an overlay window type when the context is not an Activity. Every click dismisses the
 * dialog and then forwards to the matching stored listener.
 */
package com.quatatro.lockscreen.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.BackgroundDrawables;

public class CustomDesignAlertDialog extends AlertDialog implements View.OnClickListener {
    private final static String TAG = CustomDesignAlertDialog.class.getSimpleName();

    private int iconRes;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener privacyListener;

    private boolean showPrivacy;

    public CustomDesignAlertDialog(Context context) {
        super(context, R.style.DesignDialog);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.locker_custom_design_alert);

        ((TextView) findViewById(R.id.tv_title)).setText(title);

        TextView messageTextView = ((TextView) findViewById(R.id.tv_message));
        messageTextView.setSingleLine(false);
        messageTextView.setText(message);

        ImageView iconImageView = (ImageView) findViewById(R.id.iv_image);

        // Zero means no icon, and the image view then keeps whatever visibility the layout gives
        // it.
        if (iconRes != 0) {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(iconRes);
        }

        // Each branch sets one row VISIBLE and the other GONE, so only one button row is ever on
        // screen.
        if (isSingleButton()) {
            showSingleButton();
        } else {
            showTwoButtons();
        }

        setPrivacyVisible(showPrivacy);

        // Both base values are the screen width, so a plain or %p fraction gives the same result.
        // For example, 80% on a 1080 px screen gives an 864 px width, and the image below gets
        // half of that, 432 px.
        int dialogWidth = (int) getContext().getResources().getFraction(R.fraction.design_dialog_width, DisplayUtils.getScreenWidth(), DisplayUtils.getScreenWidth());
        findViewById(R.id.root_view).getLayoutParams().width = dialogWidth;
        findViewById(R.id.iv_image).getLayoutParams().height = dialogWidth / 2;

        // A non-Activity context has no activity window to attach to, so the dialog needs a
        // system-level window type: TYPE_APPLICATION_OVERLAY from API 26 on and TYPE_SYSTEM_ALERT
        // below it.
        if (!(getContext() instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(AppContext.getContext())) {
                // Without overlay permission, fall back to a toast window
                getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            } else {
                getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }

    private boolean isSingleButton() {
        // Null or empty negative text means the dialog has one button, so the negative listener
        // cannot be reached in that case.
        return TextUtils.isEmpty(negativeText);
    }

    private void showSingleButton() {
        findViewById(R.id.ll_single_button).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_buttons).setVisibility(View.GONE);
        float borderRadius = getContext().getResources().getDimension(R.dimen.design_base_corner_radius);

        TextView textView = (TextView) findViewById(R.id.btn_positive_single);
        textView.setText(positiveText);
        textView.setOnClickListener(this);
        // Each button gets a ripple background with the shared corner radius, and the single
        // button uses its own colour.
        textView.setBackgroundDrawable(BackgroundDrawables.createRippleWithRadius(0xff4db752, borderRadius));
    }

    private void setPrivacyVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.fl_privacy).setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.tv_privacy);
            // setFlags replaces the paint's flags with the underline flag alone rather than adding
            // it to the current flags.
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(this);
        } else {
            findViewById(R.id.fl_privacy).setVisibility(View.GONE);
        }
    }

    private void showTwoButtons() {
        findViewById(R.id.ll_single_button).setVisibility(View.GONE);
        findViewById(R.id.ll_buttons).setVisibility(View.VISIBLE);
        float borderRadius = getContext().getResources().getDimension(R.dimen.design_base_corner_radius);

        TextView textView = (TextView) findViewById(R.id.btn_positive);
        textView.setText(positiveText);
        textView.setOnClickListener(this);
        textView.setBackgroundDrawable(BackgroundDrawables.createRippleWithRadius(0xff3d6efa, borderRadius));

        textView = (TextView) findViewById(R.id.btn_negative);
        textView.setText(negativeText);
        textView.setOnClickListener(this);
        textView.setBackgroundDrawable(BackgroundDrawables.createRippleWithRadius(0xffffffff, borderRadius));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismissing before dispatch means every tap closes the dialog, even a tap whose listener
        // is null.
        dismiss();

        if (id == R.id.btn_positive_single) {
            if (positiveListener != null) {
                positiveListener.onClick(findViewById(R.id.btn_positive_single));
            }
        } else if (id == R.id.btn_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(findViewById(R.id.btn_positive));
            }
        } else if (id == R.id.btn_negative) {
            if (negativeListener != null) {
                negativeListener.onClick(findViewById(R.id.btn_negative));
            }
        } else if (id == R.id.tv_privacy) {
            if (privacyListener != null) {
                privacyListener.onClick(findViewById(R.id.tv_privacy));
            }
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        // Only stores the text, and onCreate fills the view from it. A call made after the dialog
        // first shows therefore does not change the displayed title.
        this.title = text;
    }

    @Override
    public void setMessage(CharSequence text) {
        this.message = text;
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        // text must be non-null here because toString is called on it for the debug log.
        Logger.debug(TAG, text.toString());
        this.positiveText = text;
        this.positiveListener = listener;
    }

    public void setIconResId(int iconResId) {
        this.iconRes = iconResId;
    }

    private boolean isPositiveTextEmpty() {
        return TextUtils.isEmpty(positiveText);
    }

    @Override
    public void show() {
        // Without positive text, show logs an error and returns, so onCreate never runs and
        // nothing appears.
        if (isPositiveTextEmpty()) {
            Logger.error(TAG, "Invalid dialog");
            return;
        }

        try {
            super.show();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Widens the window to the full screen width once it is shown. Any exception from
            // showing or resizing is swallowed, which leaves the dialog unshown or at its default
            // width.
            lp.width = DisplayUtils.getScreenWidth();
            getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }
}
