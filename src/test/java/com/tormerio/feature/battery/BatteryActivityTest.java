/*
 * Walks the battery optimisation flow end to end under Robolectric, using the memory-reporting
 * activity manager shadow. One running app is installed, MemoryService is made bindable, and
 * BatteryActivity is built from the intent that the debug screen's first row starts. Once the scan
 * enables the optimise button, clicking it kills the app's process and starts the result page. The
 * test then builds that page from the intent and drives it through its battery transition to the
 * result panel and its close button.
 */
package com.tormerio.feature.battery;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.CleanTestSupport;
import com.tormerio.device.clean.memory.MemoryService;
import com.tormerio.feature.resultpage.ResultPageActivity;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = CleanTestSupport.ShadowMemoryActivityManager.class)
public class BatteryActivityTest {

    @Test
    public void optimizingStopsTheDrainingAppsAndShowsTheBatteryResult() {
        // installRunningApps gives this single app pid 5001, the pid that is checked as killed
        // later.
        installRunningApps("com.example.video");
        bindable(MemoryService.class);
        BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, openFromDebugScreen(0)).setup().get();
        View optimize = activity.findViewById(R.id.clean_action_btn);
        // The optimise button becoming enabled is the signal this test uses for the end of the
        // scan.
        runUntil(optimize::isEnabled);
        // battery_scan_result is formatted with 1, the count of the one running app found.
        assertEquals(activity.getString(R.string.battery_scan_result, 1),
                ((TextView) activity.findViewById(R.id.clean_status_tv)).getText().toString());

        optimize.performClick();
        Application app = RuntimeEnvironment.getApplication();
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity can still take it.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertTrue(ShadowProcess.wasKilled(5001));
        // The default of true means the check passes only if the extra is present and false. One
        // app was stopped, so the result is not "already optimal".
        assertFalse(result.getBooleanExtra(ResultPageActivity.EXTRA_ALREADY_OPTIMAL, true));

        // the battery transition: the cleaned lines and the time gained (3 minutes for one app)
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, result).setup().get();
        // The time fields are read only after the description title tag has become visible.
        runUntil(() -> page.findViewById(R.id.description_title_tag_tv).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.battery_clean_finished_line_o),
                ((TextView) page.findViewById(R.id.clean_result_description_line_o_tv)).getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.save_hour_time_tv)).getText().toString());
        assertEquals("3", ((TextView) page.findViewById(R.id.save_minute_time_tv)).getText().toString());

        // after the transition the result panel shows, and its button closes the page
        View resultPanel = page.findViewById(R.id.result_page_result_ll);
        runUntil(() -> resultPanel.getVisibility() == View.VISIBLE);
        page.findViewById(R.id.result_page_action_btn).performClick();
        assertTrue(page.isFinishing());
    }
}
