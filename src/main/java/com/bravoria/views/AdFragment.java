/*
 * Shows one express ad inside the fragment's FrameLayout root and reports its events to an
 * optional AdListener. Each onResume runs showAdIfNeeded, which calls showAd until adShown is set.
 * showAd takes the root view as the container, and createAd builds the ExpressAdView once with a
 * custom card layout. The view's callbacks forward to the listener, and the ExpressAdView.e
 * override a also adds the ad to the container. onDestroy removes the ad from the container and
 * destroys it.
 */
package com.bravoria.views;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravoria.call.R;

import net.vallara.ads.expressad.ExpressAdView;

public class AdFragment extends Fragment {

    /**
     * The fragment's root view, taken on the first showAd call. The ad view is added to it only
     * once ready, and it is cleared in onDestroy.
     */
    private FrameLayout adContainer;
    private String placement;
    private ExpressAdView expressAd;
    /**
     * Set in the listener's b override and never reset for this fragment instance, so later
     * resumes skip showAd.
     */
    private boolean adShown;
    private AdListener listener;

    /**
     * Every callback checks for null, so the listener may be left unset or set after the ad is
     * created; whichever listener is set when a callback runs receives it.
     */
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached here (false). showAd later casts this root to FrameLayout, so
        // the layout's root must be a FrameLayout.
        return inflater.inflate(R.layout.acb_phone_ad_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        showAdIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a created ad is torn down, and its views are removed from the container before the
        // ad is destroyed.
        if (expressAd != null) {
            adContainer.removeAllViews();
            adContainer = null;
            expressAd.destroy();
            expressAd = null;
        }
    }

    private void showAdIfNeeded() {
        // getArguments() must be set; a missing flag counts as true. adShown becomes true once
        // the ad is shown, so later resumes skip showAd.
        if(!adShown && getArguments().getBoolean("ACB_PHONE_MESSAGE_AD_SHOW", true)) {
            showAd();
        }
    }

    /**
     * Calling this again after the ad exists only refreshes adContainer, because createAd builds
     * the view at most once.
     */
    public void showAd() {
        if (adContainer == null) {
            adContainer = (FrameLayout) getView();
        }

        createAd(this.getActivity());
    }

    private void createAd(Context context) {
        // The null check limits creation to one ExpressAdView per fragment; the placement comes
        // from the "ad_placement" argument.
        if (expressAd == null) {
            placement = getArguments().getString("ad_placement");
            expressAd = new ExpressAdView(context, placement);
            // The card layout maps these view ids onto the ad through the single-letter setters,
            // so the ids must exist in acb_phone_alert_ad_card_big.
            net.vallara.ads.base.ContainerView.a_2 cardLayout =
                    new net.vallara.ads.base.ContainerView.a_2(R.layout.acb_phone_alert_ad_card_big);
            cardLayout.b(R.id.ad_call_to_action);
            cardLayout.c(R.id.ad_conner);
            cardLayout.a(R.id.ad_title);
            cardLayout.f(R.id.ad_subtitle);
            cardLayout.d(R.id.ad_icon);
            cardLayout.e(R.id.ad_cover_img);

            expressAd.setCustomLayout(cardLayout);
            expressAd.setAutoSwitchAd(3);
            expressAd.setExpressAdViewListener(new ExpressAdView.ExpressAdViewListener() {
                @Override
                public void a(ExpressAdView ad) {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void b(ExpressAdView ad) {
                    adShown = true;
                    if (listener != null) {
                        listener.onAdShown();
                    }
                }
            });
            // The ad view is added to the container only in this callback's a override, after
            // onAdReady is sent; the gravity pins it to the top centre.
            expressAd.a(new ExpressAdView.e(){

                @Override
                public void a(ExpressAdView ad) {
                    if(listener != null) {
                        listener.onAdReady();
                    }

                    expressAd.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    adContainer.addView(ad, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }

                @Override
                public void b(ExpressAdView ad) {

                }
            });

        }
    }

    public interface AdListener {
        void onAdShown();
        void onAdClicked();

        void onAdReady();
    }
}
