/*
 * Checks that the passcode-reset screen shows the address passed in its "email" extra, and that
 * pressing confirm finishes the activity.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ForgetPasscodeActivityTest {

    @Test
    public void namesTheAccountToSignInWithAndClosesOnConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPasscodeActivity.class).putExtra("email", "me@example.com");
        // setup() drives the activity through create, start and resume, so the info text is
        // already filled in when it is read below.
        ForgetPasscodeActivity activity = Robolectric.buildActivity(ForgetPasscodeActivity.class, intent).setup().get();

        assertTrue(((TextView) activity.findViewById(R.id.forget_pwd_info)).getText().toString().contains("me@example.com"));
        activity.findViewById(R.id.confirm).performClick();
        // isFinishing() turns true as soon as finish() is called, so the click handler's effect
        // can be checked straight away, with no looper idling.
        assertTrue(activity.isFinishing());
    }
}
