/*
 * Checks that the email screen fills its input with the offered account's name. It stays open when
 * the typed text is not an address, and returns a valid typed address as RESULT_OK in the
 * "intent_key_result_email" extra.
 */
package com.lantavel.colorcam;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SetEmailActivityTest {

    @Test
    public void offeredAccountIsReturnedOnceTheAddressIsValid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetEmailActivity.class)
                .putExtra("intent_key_account", new Account[]{new Account("me@example.com", "com.google")});
        SetEmailActivity activity = Robolectric.buildActivity(SetEmailActivity.class, intent).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.email_input);
        assertEquals("me@example.com", input.getText().toString());

        input.setText("not an address");
        activity.findViewById(R.id.set_email).performClick();
        // An invalid entry must not close the screen; isFinishing() stays false as long as
        // finish() has not been called.
        assertFalse(activity.isFinishing());

        input.setText("you@example.com");
        activity.findViewById(R.id.set_email).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the typed address, not the account's, so the input text is what gets
        // sent back.
        assertEquals("you@example.com", shadowOf(activity).getResultIntent().getStringExtra("intent_key_result_email"));
    }
}
