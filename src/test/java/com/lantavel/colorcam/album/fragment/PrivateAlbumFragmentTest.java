/*
 * Robolectric tests that drive the gallery's private tab through its on-screen digit keypad. Each
 * test opens AlbumActivity with openPrivateTab, taps digits with type and reads the prompt with
 * tip. The passcode stays stored between two screens opened in the same test, so the second screen
 * asks for the existing code instead of a new one. The unlock, wrong-code and forgotten-code cases
 * all depend on that. The recovery mailbox comes from accounts added to the shadow AccountManager
 * and is read back through PhotoLockUtils.loadMailboxAccount.
 */
package com.lantavel.colorcam.album.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lantavel.colorcam.ForgetPasscodeActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.SetEmailActivity;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.FakeMediaStore;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.tormerio.app.framework.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class PrivateAlbumFragmentTest {
    private Context context;
    /**
     * Holds every controller built by openPrivateTab, so tearDown can close each screen; JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<AlbumActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Must run before any screen opens: it points the gallery's directories at this test's
        // files, so no passcode or mailbox from an earlier test is found.
        FakeMediaStore.install(context);
        DisplayUtils.init(context);
    }

    @After
    public void tearDown() {
        // Live screens would go on laying out against the next test's media store.
        for (ActivityController<AlbumActivity> controller : opened) {
            // Takes each screen through the same pause, stop, destroy order a device would, so its
            // destroy-time cleanup runs.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the gallery on its private tab. */
    private AlbumActivity openPrivateTab() {
        Intent intent = new Intent(context, AlbumActivity.class).putExtra("intent_extra_album_from_key", "test");
        // setup() runs create, start and resume, so the pager exists before its page is changed.
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        opened.add(controller);
        AlbumActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        // Runs the work the page switch posted, so the private page's keypad is built before type
        // looks up its keys.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void type(AlbumActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Keys are found by resource name, so "1234" clicks t9_key_1, t9_key_2, t9_key_3 and
            // t9_key_4 in turn; getIdentifier returns 0 for a name with no such id.
            int id = activity.getResources().getIdentifier("t9_key_" + digit, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    private static String tip(AlbumActivity activity) {
        // Tests compare this prompt text against string resources to tell which step of the
        // passcode flow is showing.
        return ((TextView) activity.findViewById(R.id.pwd_tip_info)).getText().toString();
    }

    @Test
    public void passcodeSetThenEnteredUnlocks() {
        // This device account is what the first-time setup later stores as the recovery mailbox.
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlbumActivity first = openPrivateTab();
        assertEquals(context.getString(R.string.album_new_pwd), tip(first));

        // The first entry only moves the prompt from "new" to "confirm"; the matching second entry
        // finishes the setup.
        type(first, "1234");
        assertEquals(context.getString(R.string.album_confirm_new_pwd), tip(first));
        type(first, "1234");

        // With the passcode set, the keypad is hidden and the screen goes on to SetEmailActivity
        // for the recovery address.
        assertEquals(View.GONE, first.findViewById(R.id.password_layout).getVisibility());
        assertEquals("me@example.com", PhotoLockUtils.loadMailboxAccount());
        assertEquals(SetEmailActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A second screen in the same test finds the stored passcode, so it shows the keypad with
        // the "input" prompt.
        AlbumActivity second = openPrivateTab();
        assertEquals(View.VISIBLE, second.findViewById(R.id.password_layout).getVisibility());
        assertEquals(context.getString(R.string.album_input_pwd), tip(second));
        type(second, "1234");

        assertEquals(View.GONE, second.findViewById(R.id.password_layout).getVisibility());
        // The correct code hides the keypad and shows the photo grid.
        assertEquals(View.VISIBLE, second.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void recoveryEmailChosenAfterSettingThePasscodeIsKept() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlbumActivity activity = openPrivateTab();
        type(activity, "1234");
        type(activity, "1234");
        // The intent that was started for SetEmailActivity is reused, so the result is routed back
        // to the request that opened it.
        Intent setEmail = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(setEmail, Activity.RESULT_OK, new Intent().putExtra("intent_key_result_email", "other@example.com"));
        // Lets the result delivery finish before the stored mailbox is read.
        ShadowLooper.idleMainLooper();

        assertEquals("other@example.com", PhotoLockUtils.loadMailboxAccount());
    }

    @Test
    public void wrongPasscodeKeepsTheAlbumLockedAndOffersForgotPasscode() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlbumActivity first = openPrivateTab();
        type(first, "1234");
        type(first, "1234");

        AlbumActivity second = openPrivateTab();
        // "4321" differs from the stored "1234", so the album stays locked.
        type(second, "4321");

        assertEquals(View.VISIBLE, second.findViewById(R.id.password_layout).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.forget_pwd_tip).getVisibility());
    }

    @Test
    public void forgotPasscodeWithoutStoredAccountStartsANewPasscode() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlbumActivity first = openPrivateTab();
        type(first, "1234");
        type(first, "1234");
        // With the mailbox file gone, the forgot-passcode link has no recovery account to use.
        deleteMailbox();

        AlbumActivity second = openPrivateTab();
        type(second, "0000");
        second.findViewById(R.id.forget_pwd_tip).performClick();

        // Without a stored account, the forgot link goes straight back to choosing a new passcode;
        // 5678 typed twice completes it.
        assertEquals(context.getString(R.string.album_new_pwd), tip(second));
        type(second, "5678");
        type(second, "5678");
        assertEquals(View.GONE, second.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void forgotPasscodeForAnAccountNotOnTheDeviceExplainsWhereToSignIn() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlbumActivity first = openPrivateTab();
        type(first, "1234");
        type(first, "1234");
        shadowOf(AccountManager.get(context)).removeAllAccounts();

        AlbumActivity second = openPrivateTab();
        type(second, "0000");
        second.findViewById(R.id.forget_pwd_tip).performClick();

        Intent started = shadowOf(second).getNextStartedActivity();
        assertEquals(ForgetPasscodeActivity.class.getName(), started.getComponent().getClassName());
        // The screen started for recovery gets the stored address in the "email" extra.
        assertEquals("me@example.com", started.getStringExtra("email"));
    }

    private static void deleteMailbox() {
        // dataDir is <files>/gallery/.data, so its parent is the gallery root set by
        // FakeMediaStore.install and the mailbox file is
        // <files>/gallery/.privateSecurity/mailbox_account.txt; the delete result is ignored.
        File root = new File(PhotoLockUtils.dataDir).getParentFile();
        new File(root, ".privateSecurity/mailbox_account.txt").delete();
    }
}
