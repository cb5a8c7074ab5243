/*
 * Launches the splash as a launcher would, then advances the main looper clock to each side of
 * four seconds. It checks that MainActivity starts only at the four-second mark, with
 * "intent_extra_show_home" set, and that the splash finishes. Finally it builds MainActivity from
 * that intent and checks the pager opens on page 0 with a HomeFragment there.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lantavel.colorcam.application.Application;
import com.lantavel.colorcam.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashAdvertisementActivityTest {

    @Test
    public void withoutAnAdTheSplashHandsOffToTheHomePageAfterFourSeconds() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashAdvertisementActivity.class);
        SplashAdvertisementActivity splash = Robolectric.buildActivity(SplashAdvertisementActivity.class, launch).setup().get();

        // 3900 ms leaves the hand-off 100 ms away. peekNextStartedActivity does not consume the
        // intent, so the later get still sees whatever starts.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The extra 100 ms brings the clock to 4000 ms in total, and the delayed hand-off runs
        // here.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("intent_extra_show_home", false));
        assertTrue(splash.isFinishing());

        // Starting MainActivity from the captured intent checks that the extra really selects the
        // home page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // Uses the same "android:switcher:" tag format as a FragmentPagerAdapter page.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        assertTrue(page instanceof HomeFragment);
    }
}
