/*
 * Checks the home list inside MainActivity against a local ContentServer: its row count, the
 * effects tile that opens the store, downloads from the New & Hot header card and list, and the
 * challenge row. setUp points both the remote content download URL and the challenge URLs at the
 * server, then starts autopilot and the shared ImageLoader. openHome builds MainActivity on its
 * home page, finds the HomeFragment and lays its list out tall enough to bind the lower rows.
 * Downloads finish asynchronously, so the tests poll, idling the main looper and laying the list
 * out again.
 */
package com.lantavel.colorcam.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.ContentServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;

import net.vallara.autopilot.AutopilotTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.tormerio.keyboardutils.purchase.RemoveAdsManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class HomeFragmentTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        // Content downloads go to this test's server instead of the configured remote host.
        HSConfig.getMap("Application", "Server").put("RemoteContentDownloadURL", server.getBaseUrl());
        // Reuses the challenge test's rewrite, so the challenge row's picture also comes from this
        // server.
        ChallengeActivityTest.pointChallengeAt(server);
        DisplayUtils.init(RuntimeEnvironment.getApplication());
        // The home screen logs its A/B events through autopilot, which the Application starts.
        AutopilotTest.startAutopilot(RuntimeEnvironment.getApplication());
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void layout(View view) {
        // With exact specs of 480 x 3000, the lower rows, down to position 4, get laid out and so
        // have view holders for findViewHolderForAdapterPosition.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    /**
     * Set by openHome, so the tests can read the activities it started.
     */
    private MainActivity activity;

    /** MainActivity opened on its home page; the home list laid out. */
    private RecyclerView openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("intent_extra_show_home", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted to the main thread during setup before the fragments are searched.
        ShadowLooper.idleMainLooper();
        HomeFragment home = null;
        // The last HomeFragment found is kept, and the assertion fails if none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                home = (HomeFragment) fragment;
            }
        }
        assertNotNull(home);
        RecyclerView list = home.getView().findViewById(R.id.home_recyclerView);
        layout(list);
        return list;
    }

    @Test
    public void homePageShowsTheRowsAndItsEffectsTileOpensTheLiveStickerStore() {
        RecyclerView list = openHome();
        // zoom header, function grid, challenge, New & Hot header card, New & Hot list, hot features
        assertEquals(6, list.getAdapter().getItemCount());
        View hotHeader = list.findViewHolderForAdapterPosition(3).itemView;
        // The first New & Hot entry not yet downloaded (other tests of this run may have downloaded some).
        String headerName = ((TextView) hotHeader.findViewById(R.id.tv_name)).getText().toString();
        // The name goes into the failure message, so an unexpected entry is easy to read.
        assertTrue(headerName, java.util.Arrays.asList("Cute", "Retro 1", "Bunny").contains(headerName));

        // Row 1 is the function grid. Its own RecyclerView needs a layout before its first tile
        // has a view holder.
        RecyclerView functions = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rv_func_items);
        layout(functions);
        functions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Advances 300 ms of main-looper time, so delayed posts run before the started activity is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        // The store is asked to open on the live sticker tab through intent_key_default_tab.
        assertEquals("tab_live_sticker", started.getStringExtra("intent_key_default_tab"));
    }

    @Test
    public void newAndHotItemDownloadedFromTheContentServerTurnsToApply() throws Exception {
        RecyclerView list = openHome();
        // Row 4's item view is itself the horizontal New & Hot RecyclerView.
        RecyclerView hotItems = (RecyclerView) list.findViewHolderForAdapterPosition(4).itemView;
        layout(hotItems);
        View card = null;
        // Picks the first laid-out card whose download button is visible, which marks an entry not
        // yet downloaded; the loop stops as soon as a card is set.
        for (int i = 0; i < hotItems.getChildCount() && card == null; i++) {
            if (hotItems.getChildAt(i).findViewById(R.id.iv_hot_item_download).getVisibility() == View.VISIBLE) {
                card = hotItems.getChildAt(i);
            }
        }
        assertNotNull(card);
        View apply = card.findViewById(R.id.tv_apply);
        assertEquals(View.GONE, apply.getVisibility());

        card.findViewById(R.id.iv_hot_item_download).performClick();
        // Polls up to 500 rounds of about 10 ms each, about five seconds. Each round idles the
        // looper so download callbacks run, and lays the list out again so changed items are
        // rebound.
        for (int i = 0; i < 500 && apply.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            layout(hotItems);
            Thread.sleep(10);
        }
        // The finished download shows Apply, not the download button again.
        assertEquals(View.VISIBLE, apply.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.iv_hot_item_download).getVisibility());
    }

    @Test
    public void newAndHotHeaderCardDownloadedFromTheContentServerTurnsToApply() throws Exception {
        RecyclerView list = openHome();
        // Row 3 is the header card.
        View header = list.findViewHolderForAdapterPosition(3).itemView;
        View apply = header.findViewById(R.id.tv_apply);
        assertEquals(View.GONE, apply.getVisibility());

        header.findViewById(R.id.iv_hot_header_download).performClick();
        // The same polling as for the list card, but here the whole home list is laid out again
        // each round.
        for (int i = 0; i < 500 && apply.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            layout(list);
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, apply.getVisibility());
        // Once the download is done, the downloading indicator is hidden as well.
        assertEquals(View.GONE, header.findViewById(R.id.hot_header_downloading_image).getVisibility());
    }

    @Test
    public void challengeRowShowsTheServedPictureAndOpensTheChallengePage() throws Exception {
        RecyclerView list = openHome();
        // Row 2 is the challenge row.
        View picture = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.home_challenge_rounded_iv);
        // it opens the page once its picture has come from the content server
        waitFor(picture::hasOnClickListeners);
        picture.performClick();
        // The click starts ChallengeActivity, read back from the activity's recorded intents.
        assertEquals(ChallengeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
