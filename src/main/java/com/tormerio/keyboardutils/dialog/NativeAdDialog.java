/*
 * Shows a native ad in a layout with a close button, either on its own or inside a WidthDialog
 * window. The constructor inflates the layout and puts a new NativeAdView into the ad container.
 * configure then starts loading an ad for a placement and stores the Callback, and showDialog
 * wraps the view in a dialog. When the ad loads, onAdReady is reported, and a global layout
 * listener starts the loading flash once. The close button and an ad click both go through
 * dismiss, which releases the ad and then closes the dialog or reports onDismissed directly.
 */
package com.tormerio.keyboardutils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.BackgroundDrawables;
import com.tormerio.keyboardutils.ads.NativeAdView;
import com.tormerio.keyboardutils.view.FlashFrameLayout;
import com.kc.commons.utils.WindowUtils;

/**
 * Native ad layout with a close button. showDialog() hosts it in a WidthDialog; without that
 * dialog, dismiss() reports onDismissed itself.
 */
public class NativeAdDialog extends RelativeLayout implements NativeAdView.OnAdClickedListener, NativeAdView.OnAdLoadedListener {

    private NativeAdView adView;
    private FlashFrameLayout loadingContainer;
    private View closeButton;

    /**
     * Starts false, so setupViews always builds the ad view; once true, loadAd throws instead of
     * loading.
     */
    private boolean configured = false;
    /**
     * Limits the flash to one start per loaded ad; it is reset whenever the ad view is released.
     */
    private boolean flashShown = false;
    private Callback callback;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private WidthDialog adAlertDialog;

    public NativeAdDialog(Context context) {
        super(context);
        setupViews();
    }


    @Override
    public void onAdClicked(NativeAdView adView) {
        // Clicking the ad closes the dialog and releases the ad view, the same as the close
        // button.
        dismiss();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.native_ad_dialog, this);

        if (!configured) {
            createAdView();
        }

        closeButton = findViewById(R.id.iv_close);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void createAdView() {
        // Inflated without a parent, so the layout has no LayoutParams until they are set
        // explicitly below.
        View adLayoutView = inflate(getContext(), R.layout.native_ad_dialog_adview, null);
        adView = new NativeAdView(getContext());
        adView.setAdLayoutView(adLayoutView);

        adLayoutView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adView.setOnAdLoadedListener(this);

        adLayoutView.findViewById(R.id.ad_call_to_action).setBackgroundDrawable(BackgroundDrawables.createRippleFromColorRes(R.color.ad_action_button_bg));
        loadingContainer = (FlashFrameLayout) adLayoutView.findViewById(R.id.ad_loading_flash_container);
        adView.setOnAdClickedListener(this);

        // One listener instance is kept so that dismiss and onDetachedFromWindow can remove
        // exactly the listener added here.
        if (layoutListener == null) {
            layoutListener = getLayoutListener();
        }

        adView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        ViewGroup container = (ViewGroup) findViewById(R.id.fl_ad_container);

        // addView throws if the child already has a parent, so any previous parent is detached
        // first.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass; the flag restricts the flash to the
                // first pass after the ad has loaded.
                if (adView != null && adView.isAdLoaded() && !flashShown) {
                    loadingContainer.startFlash();
                    flashShown = true;
                }
            }
        };
    }

    private NativeAdDialog loadAd(String placement) {

        // Throws when the placement is null or empty, or when this instance is already configured.
        if (TextUtils.isEmpty(placement) || configured) {
            throw new RuntimeException("ad loading 广告池名字未配置");
        } else {
            // The primary view is 90% of the screen width with a 1.9:1 ratio, so a 1080 px screen
            // gives 972 by 511 after int truncation.
            adView.setPrimaryViewSize((int) (DisplayUtils.getScreenWidth() * 0.9), (int) (DisplayUtils.getScreenWidth() * 0.9 / 1.9));
            adView.loadAd(placement);
        }

        return this;
    }

    public interface Callback {
        void onAdReady();

        void onDismissed();

    }

    /**
     * loadAd runs before configured is stored, so passing true makes any later configure call
     * throw.
     */
    public void configure(String adPlacement, Callback callback, boolean configured) {
        loadAd(adPlacement);
        this.callback = callback;
        this.configured = configured;
    }

    public void showDialog() {
        adAlertDialog = new WidthDialog(getContext());
        adAlertDialog.setContentView(this);
        // Dismiss listeners fire on any dismissal, including cancel, so onDismissed is reported
        // however the dialog closes.
        adAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismissed();
                }

            }
        });

        WindowUtils.showDialogSafely(adAlertDialog);
    }

    @Override
    public void onAdLoaded(NativeAdView adView) {
        Logger.log("onAdLoaded", "onAdLoaded");
        if (callback != null) {
            callback.onAdReady();
        }
    }

    /**
     * The ad is released only once, because adView is nulled. With a dialog, onDismissed is left to
     * the dialog's dismiss listener, so it is not called twice here.
     */
    public void dismiss() {

        if (adView != null) {
            adView.destroy();
            flashShown = false;
            adView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            adView = null;
        }

        // Without a dialog, every call reports onDismissed, even when the ad was already released
        // by an earlier call.
        if (adAlertDialog == null) {
            if (callback != null) {
                callback.onDismissed();
            }
        } else {

            WindowUtils.dismissDialogSafely(adAlertDialog);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the ad if the view leaves its window before dismiss ran; after dismiss, adView
        // is null and this is skipped.
        if (adView != null) {
            adView.destroy();
            flashShown = false;
            adView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            adView = null;
        }
    }
}
