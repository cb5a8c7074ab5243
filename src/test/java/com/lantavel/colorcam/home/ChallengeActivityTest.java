package com.lantavel.colorcam.home;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ChallengeActivityTest {

    @Before
    public void setUp() {
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
        Map<String, Object> first = HSConfig.getMap("Application", "Home", "Challenge", "document", "first");
        first.put("titleText", "Week 1");
        first.put("bodyText", "Share your best selfie");
        HSConfig.getMap("Application", "Home", "Challenge").put("facebookUrl", "https://www.facebook.com/groups/colorcam");
    }

    private ChallengeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChallengeActivity.class)
                .putExtra("challenge_activity_entry_from", "home_click");
        return Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get();
    }

    @Test
    public void pageShowsTheConfiguredTextAndItsButtonOpensTheChallengeInTheBrowser() {
        ChallengeActivity activity = open();
        assertEquals("Week 1\nShare your best selfie",
                ((TextView) activity.findViewById(R.id.challenge_first_text_view)).getText().toString());
        // A section without text stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.challenge_second_text_view)).getText().toString());

        activity.findViewById(R.id.challenge_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.facebook.com/groups/colorcam", started.getDataString());
    }

    @Test
    public void withTheFacebookAppInstalledTheChallengeOpensInIt() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        ChallengeActivity activity = open();

        activity.findViewById(R.id.challenge_check_more).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/groups/colorcam",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
