/*
 * Builds the result page from the intent that started it. onCreate hands the job's index and the
 * ad already loaded by ResultPageAdManager to a ResultPageController, which answers through
 * onResultReady. onResultReady picks the transition card for the index and inflates it into the
 * transition container. The card later calls showAd or showCards, which reveal the result section
 * and wire the action button to the card; the card's click finishes the page.
 */
package com.tormerio.feature.resultpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.keyboardutils.R;

import java.util.List;

import net.vallara.ads.base.AdHolder;

/**
 * The page shown after a boost, battery saving, junk clean, CPU cooling or notification clean: it
 * opens with that job's transition, then shows the loaded ad (if any) and the result with a button
 * that closes the page.
 */
public class ResultPageActivity extends BaseAppCompatActivity implements ResultPageCallbacks.ResultPageCallback {

    /** 0 boost, 1 battery, 2 junk clean, 3 CPU cooler, 4 notification cleaner. */
    public static final String EXTRA_RESULT_INDEX = "result_index";
    /**
     * Optional. When set, it replaces the transition's label_title text and the summary text.
     */
    public static final String EXTRA_TITLE = "title";
    /**
     * These three extras are read only for the battery transition.
     */
    public static final String EXTRA_ALREADY_OPTIMAL = "already_optimal";
    public static final String EXTRA_HOUR_TEXT = "hour_text";
    public static final String EXTRA_MINUTE_TEXT = "minute_text";

    public static final int RESULT_BOOST = 0;
    public static final int RESULT_BATTERY = 1;
    public static final int RESULT_JUNK = 2;
    /**
     * Index 4 has no constant; like this index, it falls to the switch's default case.
     */
    public static final int RESULT_CPU_COOLER = 3;

    private ResultPageCard card;

    /**
     * Puts only the index and the title. A battery page started from here would get false and two
     * null texts for its battery extras.
     */
    public static Intent newIntent(Context context, int resultIndex, String title) {
        return new Intent(context, ResultPageActivity.class)
                .putExtra(EXTRA_RESULT_INDEX, resultIndex)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_page_activity);
        // A missing index extra falls back to RESULT_BOOST.
        new ResultPageController(this, getIntent().getIntExtra(EXTRA_RESULT_INDEX, RESULT_BOOST))
                .showResultPage(ResultPageAdManager.getInstance().getLoadedAd());
    }

    @Override
    public void onResultReady(ResultPageCard.PageType pageType, AdHolder ad, List<Object> cards) {
        Intent intent = getIntent();
        // Only battery and junk have their own cards. Boost, CPU cooler, notification cleaner and
        // any unknown index all get the done-circle transition.
        switch (intent.getIntExtra(EXTRA_RESULT_INDEX, RESULT_BOOST)) {
            case RESULT_BATTERY:
                card = new BatteryResultTransition(this, intent.getBooleanExtra(EXTRA_ALREADY_OPTIMAL, false),
                        intent.getStringExtra(EXTRA_HOUR_TEXT), intent.getStringExtra(EXTRA_MINUTE_TEXT), pageType, ad, cards);
                break;
            case RESULT_JUNK:
                card = new DoneCircleResultPage(this, pageType, ad, cards);
                break;
            default:
                card = new DoneCircleTransition(this, pageType, ad, cards);
                break;
        }
        // card is set above before the transition shows, because showCards later registers it as
        // the action button's listener.
        View transition = card.show((ViewGroup) findViewById(R.id.result_page_transition_container));
        TextView title = (TextView) transition.findViewById(R.id.label_title);
        // A transition layout without a label_title view keeps its own text.
        if (title != null && intent.getStringExtra(EXTRA_TITLE) != null) {
            title.setText(intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /** The ad goes into the ad container; without an ad the page goes on to its result. */
    void showAd(AdHolder ad, List<Object> cards) {
        // The container's visibility follows the ad alone; the result section is revealed in both
        // cases.
        findViewById(R.id.result_page_ad_container).setVisibility(ad != null ? View.VISIBLE : View.GONE);
        showCards(cards);
    }

    void showCards(List<Object> cards) {
        findViewById(R.id.result_page_result_ll).setVisibility(View.VISIBLE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ((TextView) findViewById(R.id.result_page_summary_tv)).setText(title != null ? title : getString(R.string.result_page_done));
        RevealFlashButton action = (RevealFlashButton) findViewById(R.id.result_page_action_btn);
        // The card's onClick finishes this activity, so the button closes the page.
        action.setOnClickListener(card);
        action.startReveal();
    }
}
