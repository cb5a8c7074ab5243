package com.lantavel.colorcam.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.commons.config.HSConfig;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.ButtonBackgrounds;

public class ChallengeActivity extends com.tormerio.app.framework.activity.BaseAppCompatActivity implements View.OnClickListener {
    private DisplayImageOptions imageOptions;

    public ChallengeActivity() {
        // Built once per activity, so every image load here shares memory and disk caching and
        // EXACTLY scaling.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();
    }

    @Override
    protected void onCreate(Bundle saveIns) {
        super.onCreate(saveIns);
        setContentView(R.layout.activity_challenge);
        // detail preview
        ImageView detailPreviewView = (ImageView) findViewById(R.id.challenge_detail_preview_iv);
        detailPreviewView.setOnClickListener(this);
        // The preview URL defaults to an empty string when the config key is missing.
        ImageLoader.getInstance().displayImage(HSConfig.optString("", "Application", "Home", "Challenge", "entryUrl"), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(detailPreviewView), imageOptions);
        // detail info
        TextView firstSectionText = (TextView) findViewById(R.id.challenge_first_text_view);
        // Each section reads its own headline and body keys under Challenge/document/<section>, so
        // the three calls differ only in that key.
        CharSequence firstSection = buildSectionText("first");
        firstSectionText.setText(firstSection);

        TextView secondSectionText = (TextView) findViewById(R.id.challenge_second_text_view);
        CharSequence secondSection = buildSectionText("second");
        secondSectionText.setText(secondSection);

        TextView thirdSectionText = (TextView) findViewById(R.id.challenge_third_text_view);
        CharSequence thirdSection = buildSectionText("third");
        thirdSectionText.setText(thirdSection);


        TextView checkMoreView = (TextView) findViewById(R.id.challenge_check_more);
        checkMoreView.setOnClickListener(this);
        // Both buttons use the same color resource for their ripple; they differ only in the
        // second argument, 20 dp converted to pixels here and 0 for the main button below.
        checkMoreView.setBackground(ButtonBackgrounds.createRipple(getResources().getColor(R.color.challenge_pager_button_color), DisplayUtils.dpToPx(20.0F)));

        TextView jumpButtonView = (TextView) findViewById(R.id.challenge_button);
        jumpButtonView.setOnClickListener(this);
        jumpButtonView.setBackground(ButtonBackgrounds.createRipple(getResources().getColor(R.color.challenge_pager_button_color), 0));

        // detail gallery
        RecyclerView galleryView = (RecyclerView) findViewById(R.id.challenge_gallery_rv);
        // Vertical scrolling is turned off in the grid's layout manager, so the grid does not
        // scroll by itself.
        galleryView.setLayoutManager(new GridLayoutManager(getBaseContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.challenge_item_margin);
        // Each item is half of the screen width left after removing six spacings, and its height
        // divides that width by 0.552. Example: a 1080 px screen with 10 px spacing gives (1080 -
        // 60) / 2 = 510 px wide and (int)(510 / 0.552) = 923 px tall.
        int itemWidth = (DisplayUtils.screenWidth - horizontalSpacing * 6) / 2;
        int itemHeight = (int) (itemWidth / 0.552f);
        ChallengeGalleryAdapter adapter = new ChallengeGalleryAdapter(itemWidth, itemHeight);
        galleryView.setFocusable(false);
        galleryView.addItemDecoration(new ItemSpacingDecoration(horizontalSpacing));
        galleryView.setAdapter(adapter);

        // Defaults to "unknown" so the event carries a source even when the caller passed no
        // extra.
        String entryFrom = "unknown";
        if (getIntent().hasExtra("challenge_activity_entry_from")) {
            entryFrom = getIntent().getStringExtra("challenge_activity_entry_from");
        }
        com.kc.analytics.AnalyticsTracker.logEvent("challenge_page_showed", "from", entryFrom);
    }

    private CharSequence buildSectionText(String section) {
        // Builds one section from an optional headline and an optional body, each styled by its
        // own color, size and bold keys. A part whose text is empty is skipped, so the result can
        // be empty, and the newline is added only after a present headline.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // headline
        String headline = HSConfig.optString("", "Application", "Home", "Challenge", "document", section, "titleText");
        SpannableString headlineSpan = new SpannableString(headline);
        if (!TextUtils.isEmpty(headlineSpan)) {
            // font color
            String headlineFontColor = HSConfig.optString("#000000", "Application", "Home", "Challenge", "document", section, "titleColor");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // bad color value in config fails here.
            headlineSpan.setSpan(new ForegroundColorSpan(Color.parseColor(headlineFontColor)), 0, headlineSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // font size
            int headlineFontSize = HSConfig.optInteger(20, "Application", "Home", "Challenge", "document", section, "titleSize");
            // The true flag makes the size count in dip, so a configured 20 scales with screen
            // density.
            headlineSpan.setSpan(new AbsoluteSizeSpan(headlineFontSize, true), 0, headlineSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // font style
            boolean headlineFontBold = HSConfig.optBoolean(false, "Application", "Home", "Challenge", "document", section, "titleBold");
            headlineSpan.setSpan(new StyleSpan(headlineFontBold ? Typeface.BOLD : Typeface.NORMAL), 0, headlineSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(headlineSpan);
            builder.append("\n");
        }
        // detail
        String detail = HSConfig.optString("", "Application", "Home", "Challenge", "document", section, "bodyText");
        SpannableString detailSpan = new SpannableString(detail);
        if (!TextUtils.isEmpty(detailSpan)) {
            // font color
            String detailFontColor = HSConfig.optString("#000000", "Application", "Home", "Challenge", "document", section, "bodyColor");
            detailSpan.setSpan(new ForegroundColorSpan(Color.parseColor(detailFontColor)), 0, detailSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // font size
            int detailFontSize = HSConfig.optInteger(20, "Application", "Home", "Challenge", "document", section, "bodySize");
            detailSpan.setSpan(new AbsoluteSizeSpan(detailFontSize, true), 0, detailSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // font style
            boolean headlineFontBold = HSConfig.optBoolean(false, "Application", "Home", "Challenge", "document", section, "bodyBold");
            detailSpan.setSpan(new StyleSpan(headlineFontBold ? Typeface.BOLD : Typeface.NORMAL), 0, detailSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(detailSpan);
        }

        return builder;
    }

    @Override
    public void onClick(View view) {
        // Starts empty so that the first case entered sets the source label; the three cases below
        // fall through into the shared jump code.
        String from = "";
        switch (view.getId()) {
            case R.id.challenge_dismiss:
                finish();
                break;
            case R.id.challenge_detail_preview_iv:
                // Each case sets from only while it is still empty, so a click on the preview
                // keeps "head_image" while running through the later cases.
                if (TextUtils.isEmpty(from)) {
                    from = "head_image";
                }
            case R.id.challenge_check_more:
                if (TextUtils.isEmpty(from)) {
                    from = "check_more";
                }
            case R.id.challenge_button:
                if (TextUtils.isEmpty(from)) {
                    from = "challenge_button";
                }
                com.kc.analytics.AnalyticsTracker.logEvent("Challenge_jump_to_facebook", "from", from);
                // Falls back to a fixed default URL when the key is absent.
                String challengeUrl = HSConfig.optString("https://www.facebook.com", "Application", "Home", "Challenge", "facebookUrl");
                Intent jumpIntent;
                // check if Facebook app is installed
                if (com.tormerio.keyboardutils.display.DisplayUtils.isPackageInstalled("com.facebook.katana")) {
                    String facebookUrl = "fb://facewebmodal/f?href=" + challengeUrl;
                    jumpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                } else {
                    jumpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(challengeUrl));
                }
                startActivity(jumpIntent);
                break;
        }
    }

    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        ItemSpacingDecoration(int spacing) {
            super();
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side gets the same spacing, so neighbouring items end up two spacings apart.
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }
}
