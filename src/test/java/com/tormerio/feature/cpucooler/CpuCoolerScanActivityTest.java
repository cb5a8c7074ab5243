/*
 * Checks the CPU cooler scan list, whose first row is a header ThreeStatesCheckBox that mirrors
 * the app rows beneath it. Clicking the header turns every row off, and checking one of two rows
 * puts the header in its middle state. The cool button is enabled only while some row is checked.
 * Cooling kills only the checked app's process, and then the result page reports how many apps
 * were cooled.
 */
package com.tormerio.feature.cpucooler;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.device.clean.memory.CleanTestSupport;
import com.tormerio.device.clean.memory.MemoryService;
import com.tormerio.feature.resultpage.ResultPageActivity;
import com.tormerio.feature.ui.ThreeStatesCheckBox;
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
public class CpuCoolerScanActivityTest {

    @Test
    public void headerCheckboxFollowsTheSubItemsAndCoolingClosesTheCheckedApps() {
        installRunningApps("com.example.game", "com.example.chat");
        bindable(MemoryService.class);
        // openFromDebugScreen(2) opens this screen, just as BoostPlusActivityTest opens its own
        // with 1.
        CpuCoolerScanActivity activity = Robolectric.buildActivity(CpuCoolerScanActivity.class, openFromDebugScreen(2)).setup().get();
        RecyclerView list = activity.findViewById(R.id.cpu_app_list);
        // header, then chat (20 MB) and game (10 MB)
        runUntil(() -> list.getChildCount() == 3);
        // The header is the RecyclerView's first child; the rows below it sit at child 1 (chat)
        // and child 2 (game), largest first.
        ThreeStatesCheckBox headerBox = list.getChildAt(0).findViewById(R.id.head_checkbox);
        assertEquals("chat", ((TextView) list.getChildAt(1).findViewById(R.id.app_name)).getText().toString());
        // The header starts in state 2, the state from which one click turns every row off.
        assertEquals(2, headerBox.getCheckedState());
        View cool = activity.findViewById(R.id.cpu_cool_btn);

        headerBox.performClick();      // all off
        // The row checkbox is read back until it shows 0, unchecked, rather than straight after
        // the click.
        runUntil(() -> ((ThreeStatesCheckBox) list.getChildAt(2).findViewById(R.id.sub_item_checkbox)).getCheckedState() == 0);
        // With no app checked there is nothing to cool, so the button is disabled.
        assertFalse(cool.isEnabled());
        // Checks game alone; chat stays off.
        list.getChildAt(2).findViewById(R.id.sub_item_checkbox).performClick();   // game on
        // With one of two rows checked, the header moves to its middle state, 1.
        runUntil(() -> ((ThreeStatesCheckBox) list.getChildAt(0).findViewById(R.id.head_checkbox)).getCheckedState() == 1);
        assertTrue(cool.isEnabled());

        // Cooling kills the one checked app and then starts the result page.
        cool.performClick();
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        // The result index selects the CPU cooler result, not the boost one.
        assertEquals(ResultPageActivity.RESULT_CPU_COOLER, result.getIntExtra(ResultPageActivity.EXTRA_RESULT_INDEX, -1));
        // 5001 is game, the checked app; chat's 5002 is left running.
        assertTrue(ShadowProcess.wasKilled(5001));
        assertFalse(ShadowProcess.wasKilled(5002));

        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, result).setup().get();
        runUntil(() -> page.findViewById(R.id.result_page_result_ll).getVisibility() == View.VISIBLE);
        // The summary is built from the count of cooled apps, here 1.
        assertEquals(activity.getString(R.string.cpu_cooler_result_title, 1),
                ((TextView) page.findViewById(R.id.result_page_summary_tv)).getText().toString());
    }
}
