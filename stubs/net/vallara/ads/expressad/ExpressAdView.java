// Stand-in for the ad network's express ad view (the ad network can't be had here): it never gets
// an ad, so it stays empty, prepare answers "failed" and the view listener is never called.
package net.vallara.ads.expressad;

import android.content.Context;
import android.widget.LinearLayout;

import net.vallara.ads.base.ContainerView;

public class ExpressAdView extends LinearLayout {

    /**
     * Ad events of a shown ad: a = clicked, b = shown (as CallIdleAlertView and HomeFragment read
     * them).
     */
    public interface ExpressAdViewListener {
        void a(ExpressAdView view);

        void b(ExpressAdView view);
    }

    /**
     * Answer to a(e): a = an ad is ready in the view, b = no ad.
     */
    public interface e {
        void a(ExpressAdView view);

        void b(ExpressAdView view);
    }

    private final String placementName;
    private ContainerView.a_2 customLayout;
    private int autoSwitchCount;
    private String customUiAssetsPath;
    private ExpressAdViewListener listener;

    public ExpressAdView(Context context, String placementName) {
        super(context);
        this.placementName = placementName;
    }

    public void setCustomLayout(ContainerView.a_2 customLayout) {
        this.customLayout = customLayout;
    }

    public void setAutoSwitchAd(int autoSwitchCount) {
        this.autoSwitchCount = autoSwitchCount;
    }

    public void setCustomUiAssetsPath(String customUiAssetsPath) {
        this.customUiAssetsPath = customUiAssetsPath;
    }

    public void setExpressAdViewListener(ExpressAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares an ad for the placement; with no ad network, the answer is always "no ad".
     */
    public void a(e prepareListener) {
        if (prepareListener != null) {
            prepareListener.b(this);
        }
    }

    /**
     * Switches to the next ad; there is none.
     */
    public void a() {
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
