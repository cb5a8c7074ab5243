/*
 * Displays the horoscope for one sign and lets the user retry after a failure. updateFortune picks
 * the sign from the intent extra, then from ZodiacHelper, then falls back to ARIES, and starts a
 * HoroscopeConnection with this activity as listener. onResult hides the loading views and fills
 * in the ratings, the tip and three match sections. onError shows a tappable spin view whose tap
 * calls refreshFortune to repeat the request for the same sign. Each new request first calls
 * clear() on the old one in fortuneRequest, and onDestroy does the same.
 */
package com.lantavel.colorcam.zodiac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.tormerio.keyboardutils.ads.InterstitialAdHelper;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.SessionState;

import java.util.Date;

import net.vallara.ads.interstitialad.InterstitialAdLoader;
import net.vallara.service.HoroscopeConnection;
import net.vallara.service.HoroscopeData;
import net.vallara.service.HoroscopeData.ZodiacSign;
import net.vallara.service.error.ServiceError;

public class ZodiacFortuneActivity extends BaseActivity implements View.OnClickListener, HoroscopeConnection.Listener {

    private final static String TAG = "ZodiacFortuneActivity";
    private HoroscopeConnection fortuneRequest;
    private ZodiacSign zodiac;
    private TextView selectButton;
    private TextView todayTitleView;
    private ProgressBar progressBar;
    private RatingBar overallRating;
    private RatingBar loveRating;
    private RatingBar careerRating;
    private RatingBar moneyRating;
    private RatingBar healthRating;
    private TextView todayTipView;
    private ImageView friendImage;
    private ImageView loveImage;
    private ImageView careerImage;
    private TextView friendName;
    private TextView loveName;
    private TextView careerName;
    /**
     * Null until the first error inflates the ViewStub; onResult and onError test it to learn
     * whether the retry view exists.
     */
    private View spinView;
    private ImageView spinImage;
    /**
     * Created lazily by getSpinAnimation and reused for every retry.
     */
    private RotateAnimation spinAnimation;
    private InterstitialAdLoader interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zodiac_fortune);

        // The ad is requested only while the session is unchecked, and a successful load marks it
        // checked, so later visits in the same session skip it; after a failed load the next visit
        // tries again.
        if (!SessionState.getInstance().isSessionChecked()) {
            interstitialAd = InterstitialAdHelper.loadInterstitialAd("Defuse", getString(R.string.downloading_facebook_interstitial_ad_title), getString(R.string.facebook_interstitial_ad_subtitle), isLoadSuccess -> {
                if (isLoadSuccess) {
                    SessionState.getInstance().markSessionChecked();
                }
            }, null);
        }

        progressBar = (ProgressBar) findViewById(R.id.zodiac_progress_bar);
        overallRating = (RatingBar) findViewById(R.id.ratingBar_overall);
        loveRating = (RatingBar)findViewById(R.id.ratingBar_love);
        careerRating = (RatingBar)findViewById(R.id.ratingBar_career);
        moneyRating = (RatingBar)findViewById(R.id.ratingBar_money);
        healthRating = (RatingBar)findViewById(R.id.ratingBar_health);
        todayTipView = (TextView)findViewById(R.id.today_tip_content_tv);
        // The bracket drawables above and below the tip are placed 30 dp from its text.
        todayTipView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_brackets_down), null, getResources().getDrawable(R.drawable.ic_brackets_up));
        todayTipView.setCompoundDrawablePadding(DisplayUtils.dpToPx(30));
        todayTipView.setBackground(ButtonBackgrounds.createGradientDrawable(getResources().getColor(R.color.zodiac_content_text_bg), DisplayUtils.dpToPx(4)));

        friendImage = (ImageView)findViewById(R.id.zodiac_match_image_friend);
        loveImage = (ImageView)findViewById(R.id.zodiac_match_image_love);
        careerImage = (ImageView)findViewById(R.id.zodiac_match_image_career);
        friendName = (TextView)findViewById(R.id.zodiac_match_name_friend);
        loveName = (TextView)findViewById(R.id.zodiac_match_name_love);
        careerName = (TextView)findViewById(R.id.zodiac_match_name_career);
        ((TextView)findViewById(R.id.zodiac_match_title_friend)).setBackground(ButtonBackgrounds.createGradientDrawable(getResources().getColor(R.color.zodiac_match_button_friend), DisplayUtils.dpToPx(20)));
        ((TextView)findViewById(R.id.zodiac_match_title_love)).setBackground(ButtonBackgrounds.createGradientDrawable(getResources().getColor(R.color.zodiac_match_button_love), DisplayUtils.dpToPx(20)));
        ((TextView)findViewById(R.id.zodiac_match_title_career)).setBackground(ButtonBackgrounds.createGradientDrawable(getResources().getColor(R.color.zodiac_match_button_career), DisplayUtils.dpToPx(20)));

        ((ImageView)findViewById(R.id.zodiac_exit_image_button)).setOnClickListener(this);
        selectButton = (TextView)findViewById(R.id.zodiac_fortune_select_btn);
        selectButton.setOnClickListener(this);
        todayTitleView = (TextView)findViewById(R.id.today_tip_title_tv);
        ZodiacHelper.onZodiacPageCreated();
        // Runs last because updateFortune writes to selectButton and todayTitleView, which must
        // already be looked up.
        updateFortune(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update fortune with selected zodiac
        updateFortune(intent);
    }

    private void updateFortune(Intent intent) {
        // Any earlier request is cleared before fortuneRequest is replaced.
        if(fortuneRequest != null) {
            fortuneRequest.clear();
        }
        // The extra wins, then ZodiacHelper, then ARIES; the default of 0 in getIntExtra is never
        // used because hasExtra is checked first.
        if (intent != null && intent.hasExtra("zodiac_number")) {
            zodiac = ZodiacSign.fromIndex(intent.getIntExtra("zodiac_number", 0));
        } else if (ZodiacHelper.hasSelectedZodiac()){
            zodiac = ZodiacHelper.getSelectedZodiac();
        } else {
            zodiac = ZodiacSign.ARIES;
        }
        // Update zodiac name showing in the select button
        selectButton.setText(ZodiacUtils.getZodiacName(zodiac));
        // The sign's localized name is substituted into the title format string.
        String title = String.format(getString(R.string.zodiac_today_title), ZodiacUtils.getZodiacName(zodiac));
        todayTitleView.setText(title);

        // Send request to get zodiac fortune with selected zodiac
        fortuneRequest = new HoroscopeConnection(zodiac, currentDate(), this);
        fortuneRequest.connect();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zodiac_exit_image_button:
                // Finish the result page
                finish();
                break;
            case R.id.zodiac_fortune_select_btn:
                // Show select zodiac widget
                Intent intent = new Intent(this, SelectZodiacActivity.class);
                // Opens the picker, whose button starts this activity again with the chosen sign
                // in the "zodiac_number" extra.
                startActivity(intent);
                break;
        }
    }

    private Date currentDate() {
        Date date = new Date(System.currentTimeMillis());
        return date;
    }

    @Override
    public void onResult(HoroscopeData horoscopeData) {
        Logger.log(TAG, String.valueOf(horoscopeData));
        progressBar.setVisibility(View.GONE);
        // A successful retry cancels the endless spin and hides the retry view; on a first
        // successful load spinView is still null, so this is skipped.
        if(spinView != null) {
            getSpinAnimation().cancel();
            spinView.setVisibility(View.GONE);
        }
        findViewById(R.id.zodiac_detail).setVisibility(View.VISIBLE);
        overallRating.setRating(horoscopeData.getOverallRatings());
        loveRating.setRating(horoscopeData.getLoveRatings());
        careerRating.setRating(horoscopeData.getCareerRatings());
        moneyRating.setRating(horoscopeData.getMoneyRatings());
        healthRating.setRating(horoscopeData.getHealthRatings());
        todayTipView.setText(horoscopeData.getTip());
        // Each of the three match signs sets both a simple icon and a localized name.
        friendImage.setImageResource(ZodiacUtils.getSimpleIconRes(horoscopeData.getFriendshipMatch()));
        loveImage.setImageResource(ZodiacUtils.getSimpleIconRes(horoscopeData.getLoveMatch()));
        careerImage.setImageResource(ZodiacUtils.getSimpleIconRes(horoscopeData.getCareerMatch()));
        friendName.setText(ZodiacUtils.getZodiacName(horoscopeData.getFriendshipMatch()));
        loveName.setText(ZodiacUtils.getZodiacName(horoscopeData.getLoveMatch()));
        careerName.setText(ZodiacUtils.getZodiacName(horoscopeData.getCareerMatch()));
    }

    @Override
    public void onError(ServiceError serviceError) {
        Logger.log(TAG, serviceError.getMessage());
        progressBar.setVisibility(View.GONE);
        // A ViewStub can be inflated only once and then leaves the hierarchy, so the inflated view
        // is kept in spinView and reused on later errors.
        if(spinView == null) {
            ViewStub view = ((ViewStub)findViewById(R.id.zodiac_view_stub));
            spinView = view.inflate();
            spinImage = (ImageView)spinView.findViewById(R.id.zodiac_image_view);
        }
        // Stops any spin left from a failed retry, so the icon rests and can be tapped again.
        spinImage.clearAnimation();
        // A tap restarts the spin and repeats the request.
        spinView.setOnClickListener(view->refreshFortune());
    }

    private void refreshFortune() {
        spinImage.clearAnimation();
        spinImage.startAnimation(getSpinAnimation());
        if(fortuneRequest != null) {
            fortuneRequest.clear();
        }
        // Reuses the sign from the last updateFortune call, so a retry never switches signs.
        fortuneRequest = new HoroscopeConnection(zodiac, currentDate(), this);
        fortuneRequest.connect();
    }

    public RotateAnimation getSpinAnimation() {
        if (spinAnimation == null) {
            // The pivot is the view's centre (0.5 of its own width and height). It makes one full
            // turn every 3000 ms at constant speed, which is 120 degrees per second, and repeats
            // until onResult cancels it.
            spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setDuration(3000);
            spinAnimation.setInterpolator(new LinearInterpolator());
            spinAnimation.setRepeatMode(Animation.RESTART);
            spinAnimation.setRepeatCount(Animation.INFINITE);
        }
        return spinAnimation;
    }

    @Override
    protected void onPause() {
        // The ad loader is cancelled on every pause, including when the picker is opened from this
        // page.
        if (interstitialAd != null) {
            interstitialAd.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared and set to null before the activity goes away, so this instance keeps no request
        // referenced.
        if (fortuneRequest != null) {
            fortuneRequest.clear();
            fortuneRequest = null;
        }
        super.onDestroy();
    }
}
