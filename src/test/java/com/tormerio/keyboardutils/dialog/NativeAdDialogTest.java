/*
 * Shows a NativeAdDialog on a bare activity with no ad to load. It checks that the dialog still
 * appears, that its close button dismisses it, and that the callback reports only the dismissal,
 * never onAdReady.
 */
package com.tormerio.keyboardutils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class NativeAdDialogTest {

    @Test
    public void dialogShowsWithoutAnAd_closeButtonDismissesAndReports() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        NativeAdDialog dialog = new NativeAdDialog(activity);
        // configure takes the placement name, the callback that fills events, and a flag passed
        // here as false.
        dialog.configure("AppHalfScreenAd", new NativeAdDialog.Callback() {
            @Override
            public void onAdReady() {
                events.add("ready");
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
            }
        }, false);
        dialog.showDialog();

        // ShadowDialog records the last dialog shown, which is how the test reaches the window's
        // own Dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The ad stand-in fills nothing: the dialog holds the empty ad view and reports no ad.
        assertEquals(1, ((android.view.ViewGroup) dialog.findViewById(R.id.fl_ad_container)).getChildCount());

        dialog.findViewById(R.id.iv_close).performClick();
        // The looper is idled so that any posted dismissal work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // Exactly one event: onDismissed fired once and onAdReady never did.
        assertEquals(1, events.size());
        assertEquals("dismissed", events.get(0));
    }
}
