/*
 * Runs the boost screen end to end under Robolectric, with the memory shadow from CleanTestSupport
 * in place. Two running apps are installed, the scan fills the list largest first, one app is
 * unchecked and the clean button is pressed. The intent the boost screen then sends is captured
 * and used to build ResultPageActivity, so the second half checks the result page against the very
 * title the boost screen computed. Killed processes are read back from ShadowProcess by pid.
 */
package com.tormerio.feature.boost.plus;

import android.app.Application;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatro.lockscreen.LockScreenAds;
import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.CleanTestSupport;
import com.tormerio.device.clean.memory.MemoryService;
import com.tormerio.feature.resultpage.ResultPageActivity;
import com.tormerio.feature.resultpage.ResultPageAdManager;
import com.tormerio.keyboardutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import static com.tormerio.device.clean.memory.CleanTestSupport.bindable;
import static com.tormerio.device.clean.memory.CleanTestSupport.installRunningApps;
import static com.tormerio.device.clean.memory.CleanTestSupport.openFromDebugScreen;
import static com.tormerio.device.clean.memory.CleanTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = CleanTestSupport.ShadowMemoryActivityManager.class)
public class BoostPlusActivityTest {

    @Test
    public void scanListsRunningAppsAndCleaningTheChosenEndsOnTheResultPage() {
        LockScreenAds.init("BoostDone", "Fuse");     // as Application does: the result page's ad placement
        installRunningApps("com.example.game", "com.example.chat");
        bindable(MemoryService.class);
        // openFromDebugScreen(1) gives the launch intent for this screen, and setup() runs the
        // activity through create, start and resume before anything below is checked.
        BoostPlusActivity activity = Robolectric.buildActivity(BoostPlusActivity.class, openFromDebugScreen(1)).setup().get();
        ListView list = activity.findViewById(R.id.clean_app_list);
        // The adapter is set only once the scan has finished, so runUntil polls for it instead of
        // reading it straight after setup.
        runUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // largest first: chat (pid 5002) uses 20 MB, game 10 MB
        assertEquals("chat", list.getAdapter().getItem(0).toString());
        assertEquals("game", list.getAdapter().getItem(1).toString());
        // The status line takes the app count and the summed size: 2 apps, 20 MB + 10 MB = 30 MB,
        // formatted by the same Formatter call that the expected text uses.
        assertEquals(activity.getString(R.string.clean_scan_result, 2, Formatter.formatFileSize(activity, 30L * 1024 * 1024)),
                ((TextView) activity.findViewById(R.id.clean_status_tv)).getText().toString());

        // keep the chat app
        list.setItemChecked(0, false);
        // Only game is still checked, so this clean should free its 10 MB and nothing of chat's.
        activity.findViewById(R.id.clean_action_btn).performClick();

        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent queued, so the getNextStartedActivity below still finds it once
        // the clean has finished.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultPageActivity.class.getName(), result.getComponent().getClassName());
        // The -1 default comes back only when the extra is missing, and the comparison then fails.
        assertEquals(ResultPageActivity.RESULT_BOOST, result.getIntExtra(ResultPageActivity.EXTRA_RESULT_INDEX, -1));
        // The title holds the freed size alone: game's 10 MB, not the 30 MB the scan found.
        assertEquals(activity.getString(R.string.boost_result_title, Formatter.formatFileSize(activity, 10L * 1024 * 1024)),
                result.getStringExtra(ResultPageActivity.EXTRA_TITLE));
        // 5001 is game's process, the one left checked; chat's 5002 must survive.
        assertTrue(ShadowProcess.wasKilled(5001));
        assertFalse(ShadowProcess.wasKilled(5002));
        // The boost screen finishes itself once it has handed over to the result page.
        assertTrue(activity.isFinishing());

        // the done circle flashes, then the result shows; the ad stand-in has no ad
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, result).setup().get();
        View resultPanel = page.findViewById(R.id.result_page_result_ll);
        // The summary panel shows only after the done circle, so the test polls for its
        // visibility.
        runUntil(() -> resultPanel.getVisibility() == View.VISIBLE);
        assertEquals(result.getStringExtra(ResultPageActivity.EXTRA_TITLE),
                ((TextView) page.findViewById(R.id.result_page_summary_tv)).getText().toString());
        // No ad reached ResultPageAdManager, and the ad container stays GONE as a result.
        assertNull(ResultPageAdManager.getInstance().getLoadedAd());
        assertEquals(View.GONE, page.findViewById(R.id.result_page_ad_container).getVisibility());
        assertNotNull(((TextView) page.findViewById(R.id.label_title)).getText());
        // The action button closes the result page.
        page.findViewById(R.id.result_page_action_btn).performClick();
        assertTrue(page.isFinishing());
    }
}
