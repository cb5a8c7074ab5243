/*
 * Checks two behaviours of CustomDesignAlertDialog shown over an AppCompatActivity. With only a
 * positive button, it shows the title, hides the two-button row and uses the single button, whose
 * click dismisses the dialog before running the listener. With no positive button, show() leaves
 * it hidden.
 */
package com.quatatro.lockscreen.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CustomDesignAlertDialogTest {

    @Test
    public void theSingleButtonCardClosesAndThenRunsItsListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the anonymous listener write a result the test can read. It
        // records whether the dialog was already closed when the click arrived.
        final boolean[] clicked = new boolean[1];
        final CustomDesignAlertDialog dialog = new CustomDesignAlertDialog(activity);
        dialog.setTitle("Enable the locker?");
        dialog.setMessage("See the time without unlocking.");
        dialog.setPositiveButton("Enable", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = !dialog.isShowing();
            }
        });

        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals("Enable the locker?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // The two-button row stays gone because only a positive button was set; the single button
        // is clicked in its place.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_buttons).getVisibility());
        dialog.findViewById(R.id.btn_positive_single).performClick();
        assertTrue("closed before its listener ran", clicked[0]);
    }

    @Test
    public void aDialogWithoutAPositiveButtonIsNotShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomDesignAlertDialog dialog = new CustomDesignAlertDialog(activity);
        dialog.setTitle("No button");

        dialog.show();

        assertFalse(dialog.isShowing());
    }
}
