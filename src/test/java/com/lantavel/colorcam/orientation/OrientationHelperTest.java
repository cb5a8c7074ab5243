/*
 * Checks OrientationHelper's angle steps. A reading within sixty degrees of the current step keeps
 * the orientation, a larger move turns it, getRotation gives the turn that counters it for
 * content, and the listener hears each change. The test feeds angles straight to onAngleChanged
 * and collects what the listener hears.
 */
package com.lantavel.colorcam.orientation;

import android.app.Activity;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class OrientationHelperTest {

    @Test
    public void turnsOnlyPastSixtyDegreesAndCountersTheTurn() {
        OrientationHelper helper = new OrientationHelper(Robolectric.buildActivity(Activity.class).get());
        List<OrientationHelper.Orientation> heard = new ArrayList<>();
        // heard::add receives each orientation the helper reports.
        helper.setOrientationListener(heard::add);

        // held at 50 degrees: still upright
        helper.onAngleChanged(50);
        assertEquals(OrientationHelper.Orientation.PORTRAIT, helper.getOrientation());
        // turned clockwise onto the right side: content turns back by 270
        helper.onAngleChanged(80);
        assertEquals(OrientationHelper.Orientation.LANDSCAPE_LEFT_UP, helper.getOrientation());
        assertEquals(270, helper.getRotation());
        // back to 30 degrees is within 60 of the new step, so nothing changes
        helper.onAngleChanged(30);
        // 355 is 95 degrees around from the 90 step but 5 from upright, so the helper turns back
        // to portrait.
        helper.onAngleChanged(355);

        // Two changes are heard, to landscape at 80 and back at 355; the 50 and 30 readings caused
        // none.
        assertEquals(2, heard.size());
        assertEquals(OrientationHelper.Orientation.PORTRAIT, helper.getOrientation());
        assertEquals(0, helper.getRotation());
    }
}
