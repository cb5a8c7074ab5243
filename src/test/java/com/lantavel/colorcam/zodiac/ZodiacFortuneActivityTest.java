/*
 * Runs the zodiac pages against a local HoroscopeServer, started before each test and stopped
 * after it, with the libService Domain config pointed at it before the service layer is
 * initialised. The first test picks Leo on SelectZodiacActivity, follows the recorded intent into
 * ZodiacFortuneActivity and compares the page with the server's data. It then delivers a Pisces
 * intent to the same activity. The second test forces a failed fetch through a bad path, checks
 * that the retry spinner shows, restores the domain and taps to reload. Helpers read ratings,
 * texts and sign names off the views and wait on the main looper.
 */
package com.lantavel.colorcam.zodiac;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.feature.zodiac.ZodiacHelper;

import net.vallara.service.HoroscopeData.ZodiacSign;
import net.vallara.service.HoroscopeServer;
import net.vallara.service.ServiceInitializer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ZodiacFortuneActivityTest {

    /**
     * Created fresh in setUp for every test; its getUrl() supplies the Domain value.
     */
    private HoroscopeServer server;

    @Before
    public void setUp() throws Exception {
        // Started with 0 rather than a fixed port, so the address is always read back through
        // getUrl().
        server = HoroscopeServer.start(0);
        HSConfig.getMap("libService").put("Domain", server.getUrl());
        ServiceInitializer.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chosenSignsHoroscopeComesFromTheServerAndAnotherSignReplacesIt() throws Exception {
        SelectZodiacActivity select = Robolectric.buildActivity(SelectZodiacActivity.class).setup().get();
        RecyclerView grid = select.findViewById(R.id.zodiac_select_rv);
        // Adapter positions follow ZodiacSign indices, so LEO's index selects its cell. The view
        // holder is only found because setup() has already laid out the grid.
        grid.findViewHolderForAdapterPosition(ZodiacSign.LEO.getIndex()).itemView.performClick();
        select.findViewById(R.id.get_zodiac_detail_button).performClick();

        // Selecting and confirming stores the sign in ZodiacHelper and starts the fortune page by
        // intent. Robolectric records that intent instead of launching it.
        assertEquals(ZodiacSign.LEO, ZodiacHelper.getSelectedZodiac());
        Intent shown = shadowOf(select).getNextStartedActivity();
        assertEquals(ZodiacFortuneActivity.class.getName(), shown.getComponent().getClassName());

        // The recorded intent is handed to buildActivity so the page gets the same extras. The
        // controller is kept for the newIntent call below.
        ActivityController<ZodiacFortuneActivity> controller = Robolectric.buildActivity(ZodiacFortuneActivity.class, shown).setup();
        ZodiacFortuneActivity fortune = controller.get();
        // The detail panel turns visible once the fetched horoscope is shown.
        await(() -> fortune.findViewById(R.id.zodiac_detail).getVisibility() == View.VISIBLE);
        assertShows(fortune, ZodiacSign.LEO);

        // The page is singleTop: picking another sign lands in onNewIntent and reloads it.
        String piscesTip = expected(ZodiacSign.PISCES).getString("tip");
        controller.newIntent(new Intent(fortune, ZodiacFortuneActivity.class).putExtra("zodiac_number", ZodiacSign.PISCES.getIndex()));
        // Waits on the tip text rather than on visibility, because the detail panel is already
        // visible from Leo. The Pisces tip is read beforehand so the wait knows its target.
        await(() -> text(fortune, R.id.today_tip_content_tv).equals(piscesTip));
        assertShows(fortune, ZodiacSign.PISCES);
    }

    @Test
    public void serverErrorShowsTheRetrySpinnerAndATapFetchesAgain() throws Exception {
        // Appending "/gone" to the server URL makes the fetch fail. It is set before the activity
        // is built so the very first load fails.
        HSConfig.getMap("libService").put("Domain", server.getUrl() + "/gone");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZodiacFortuneActivity.class)
                .putExtra("zodiac_number", ZodiacSign.TAURUS.getIndex());
        ZodiacFortuneActivity fortune = Robolectric.buildActivity(ZodiacFortuneActivity.class, intent).setup().get();

        await(() -> fortune.findViewById(R.id.zodiac_image_view) != null);
        assertEquals(View.GONE, fortune.findViewById(R.id.zodiac_progress_bar).getVisibility());
        assertEquals(View.GONE, fortune.findViewById(R.id.zodiac_detail).getVisibility());
        // The retry spinner is found as the parent of the zodiac image view rather than by an id
        // of its own.
        View spinner = (View) fortune.findViewById(R.id.zodiac_image_view).getParent();
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The working domain is restored before the tap so the retry succeeds.
        HSConfig.getMap("libService").put("Domain", server.getUrl());
        spinner.performClick();
        await(() -> fortune.findViewById(R.id.zodiac_detail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        assertShows(fortune, ZodiacSign.TAURUS);
    }

    /**
     * Compares the page with the expected data for the sign: the name on the select button, the
     * five ratings, the tip, and the friendship, love and career match names.
     */
    private static void assertShows(Activity activity, ZodiacSign sign) throws Exception {
        JSONObject data = expected(sign);
        JSONObject ratings = data.getJSONObject("ratings");
        assertEquals(ZodiacHelper.getZodiacName(sign), text(activity, R.id.zodiac_fortune_select_btn));
        assertEquals(ratings.getInt("Overall"), rating(activity, R.id.ratingBar_overall));
        assertEquals(ratings.getInt("Love"), rating(activity, R.id.ratingBar_love));
        assertEquals(ratings.getInt("Career"), rating(activity, R.id.ratingBar_career));
        assertEquals(ratings.getInt("Money"), rating(activity, R.id.ratingBar_money));
        assertEquals(ratings.getInt("Health"), rating(activity, R.id.ratingBar_health));
        assertEquals(data.getString("tip"), text(activity, R.id.today_tip_content_tv));
        JSONObject matches = data.getJSONObject("matches");
        assertEquals(name(matches.getInt("Friendship")), text(activity, R.id.zodiac_match_name_friend));
        assertEquals(name(matches.getInt("Love")), text(activity, R.id.zodiac_match_name_love));
        assertEquals(name(matches.getInt("Career")), text(activity, R.id.zodiac_match_name_career));
    }

    /**
     * Builds the expectation by calling HoroscopeServer.horoscope with the sign index and today's
     * date, so expectations follow the date rather than being fixed.
     */
    private static JSONObject expected(ZodiacSign sign) throws Exception {
        return HoroscopeServer.horoscope(sign.getIndex(), LocalDate.now());
    }

    /**
     * Turns a match index from the JSON into the display name the page shows.
     */
    private static String name(int index) {
        return ZodiacHelper.getZodiacName(ZodiacSign.fromIndex(index));
    }

    /**
     * Ratings are floats, so rounding turns 3.0 into 3 to compare with the JSON integers.
     */
    private static int rating(Activity activity, int id) {
        return Math.round(((RatingBar) activity.findViewById(id)).getRating());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times. Each round sleeps 10 ms and then runs pending main-looper tasks, so
     * results posted back from other threads get applied. The total is about 5 s plus the work
     * done. It fails with a message if the condition is still false after the final check.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the page did not get there in time", condition.getAsBoolean());
    }
}
