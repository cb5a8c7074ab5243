package com.tormerio.feature.resultpage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.vallara.ads.base.AdHolder;

/**
 * The transition a result page opens with. A subclass names its layout, binds its views and starts
 * its animations; when they end it hands over to the ad or to the cards of the page.
 */
public abstract class ResultPageCard implements View.OnClickListener {

    /** What the result page shows after its transition. */
    public enum PageType {
        AD, CHARGE_SCREEN, NOTIFICATION_CLEANER, CARDS
    }

    protected ResultPageActivity context;
    /** The transition's kind: 1 battery, 2 done circle, 3 done circle transition. */
    protected int transitionType;
    protected PageType pageType;
    protected AdHolder ad;
    protected List<Object> cards;
    private View rootView;

    ResultPageCard() {
    }

    void init(ResultPageActivity context, int transitionType, PageType pageType, AdHolder ad, List<Object> cards) {
        this.context = context;
        this.transitionType = transitionType;
        this.pageType = pageType;
        this.ad = ad;
        this.cards = cards;
    }

    protected abstract int layoutResId();

    protected abstract void bindViews(View rootView);

    protected abstract void startAnimations(View rootView);

    /** Inflates the transition into the container, binds it and starts its animations. */
    View show(ViewGroup container) {
        rootView = LayoutInflater.from(context).inflate(layoutResId(), container, false);
        container.addView(rootView);
        bindViews(rootView);
        startAnimations(rootView);
        return rootView;
    }

    protected void showAdDelayed(long delay) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.showAd(ad, cards);
            }
        }, delay);
    }

    protected void showCardsDelayed(long delay) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.showCards(cards);
            }
        }, delay);
    }

    /** Only these three page types go to the ad (the full-page transition); the others go to the cards. */
    protected void showResultDelayed(long delay) {
        if (pageType == PageType.AD || pageType == PageType.CHARGE_SCREEN || pageType == PageType.NOTIFICATION_CLEANER) {
            showAdDelayed(delay);
        } else {
            showCardsDelayed(delay);
        }
    }

    /** The page's action button: the result has been seen, the page closes. */
    @Override
    public void onClick(View v) {
        context.finish();
    }
}
