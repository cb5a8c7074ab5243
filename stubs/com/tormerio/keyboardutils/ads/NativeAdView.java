// Stand-in for the ad network's native ad view (the ad network can't be had here): a load never
// fills it, so it stays empty and its listeners are never called.
package com.tormerio.keyboardutils.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.vallara.ads.base.ContainerView;

public class NativeAdView extends FrameLayout {

    public interface OnAdLoadedListener {
        void onAdLoaded(NativeAdView adView);
    }

    public interface OnAdClickedListener {
        void onAdClicked(NativeAdView adView);
    }

    private final ContainerView nativeAdContainerView;
    private View adLayoutView;
    private OnAdLoadedListener onAdLoadedListener;
    private OnAdClickedListener onAdClickedListener;
    private int primaryViewWidth;
    private int primaryViewHeight;
    private ImageView.ScaleType primaryViewScaleType;

    public NativeAdView(Context context) {
        super(context);
        nativeAdContainerView = new ContainerView(context);
    }

    /**
     * The layout an ad would be shown in; without an ad it is not added.
     */
    public void setAdLayoutView(View adLayoutView) {
        this.adLayoutView = adLayoutView;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        this.onAdLoadedListener = listener;
    }

    public void setOnAdClickedListener(OnAdClickedListener listener) {
        this.onAdClickedListener = listener;
    }

    public void setPrimaryViewSize(int width, int height) {
        this.primaryViewWidth = width;
        this.primaryViewHeight = height;
    }

    public void setPrimaryViewScaleType(ImageView.ScaleType scaleType) {
        this.primaryViewScaleType = scaleType;
    }

    public void loadAd(String placement) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Null: no vendor has filled the view.
     */
    public String getAdVendorName() {
        return null;
    }

    public ContainerView getNativeAdContainerView() {
        return nativeAdContainerView;
    }

    public void destroy() {
        onAdLoadedListener = null;
        onAdClickedListener = null;
        removeAllViews();
    }
}
