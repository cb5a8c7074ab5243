/*
 * Drives SettingsActivity under Robolectric. The tests cover the shutter-sound switch reaching the
 * camera opened next, the set-default switch guiding through CameraChooseActivity until the secure
 * camera intent resolves to this app, and Remove Ads reaching billing in a started app. They also
 * cover the More Settings switches and that screen surviving recreation. openSettings builds the
 * activity with an AppCompat theme, mainList reads the preference fragment in the content frame,
 * and click taps a preference's row as a user would. setUp calls BillingStandIn.install() before
 * each test.
 */
package com.lantavel.colorcam.settings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.bravoria.call.CallAssistantSettings;
import com.bravoria.call.manager.CallConfigManager;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.StartRunner;
import com.lantavel.colorcam.application.CallScreenConfig;
import com.lantavel.colorcam.defaultcamera.CameraChooseActivity;
import com.lantavel.colorcam.defaultcamera.FakeCameraActivity;
import com.lantavel.colorcam.defaultcamera.ResolverWizardView;
import com.lantavel.colorcam.engine.camera.CameraManager;
import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.framework.AppContext;
import com.tormerio.chargingscreen.utils.ChargingPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.tormerio.keyboardutils.purchase.RemoveAdsManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        // Play billing is the stand-in, which answers unpaid.
        BillingStandIn.install();
    }

    @Test
    public void turningTheShutterSoundOffMutesTheCameraOpenedNext() throws Exception {
        // Camera 0 is a back camera that can disable its shutter sound, and the assertion below
        // expects the switch to be kept for it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();
        PreferenceFragment fragment = mainList(activity);
        SwitchPreference shutter = (SwitchPreference) fragment.findPreference(activity.getString(R.string.setting_shutter_sound_key));
        assertNotNull("the camera can mute its shutter, so the switch stays", shutter);
        assertTrue(shutter.isChecked());

        // The click turns the switch off; the camera opened after this must pick that up.
        click(fragment, shutter);
        assertFalse(shutter.isChecked());

        CameraManager cameraManager = new CameraManager();
        CountDownLatch opened = new CountDownLatch(1);
        // open reports through a callback, and the latch is counted down whether or not the open
        // succeeded.
        cameraManager.open(0, success -> opened.countDown());
        // Polls for about five seconds, idling the main looper in case the callback is delivered
        // there.
        for (int i = 0; i < 500 && opened.getCount() > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(opened.await(1, TimeUnit.SECONDS));
        // The opened Camera is read from CameraManager's private camera field.
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        // The shutter may be muted after the open callback, so this polls for up to about one more
        // second.
        for (int i = 0; i < 100 && shadowOf(camera).isShutterSoundEnabled(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
        cameraManager.close();
    }

    @Test
    public void setDefaultSwitchGuidesThroughTheChooserUntilThisAppIsTheDefaultCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's own camera app also answers the secure camera intent, ahead of this app.
        ComponentName deviceCamera = new ComponentName("com.android.camera2", "com.android.camera.SecureCameraActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deviceCamera);
        IntentFilter secureFilter = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        // The filter matches the secure still-image action in the default category, which implicit
        // activity starts require.
        secureFilter.addCategory(Intent.CATEGORY_DEFAULT);
        secureFilter.setPriority(100);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(deviceCamera, secureFilter);
        ActivityController<SettingsActivity> settings = openSettings();
        PreferenceFragment fragment = mainList(settings.get());
        SwitchPreference setDefault = (SwitchPreference) fragment.findPreference(app.getString(R.string.setting_set_default_key));
        assertNotNull("not the default camera yet, so the switch is offered", setDefault);
        // Remove Ads is present because billing reports the user as unpaid.
        assertNotNull("unpaid, so Remove Ads is offered", fragment.findPreference(app.getString(R.string.setting_remove_ads_key)));

        click(fragment, setDefault);
        assertFalse("the switch only starts the guide", setDefault.isChecked());
        // The guide opens CameraChooseActivity.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraChooseActivity.class.getName(), guide.getComponent().getClassName());

        ActivityController<CameraChooseActivity> chooser = Robolectric.buildActivity(CameraChooseActivity.class, guide).setup();
        // The chooser starts the secure camera intent for a result, with an extra marking that it
        // is choosing the default camera.
        Intent secureCamera = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, secureCamera.getAction());
        assertTrue(secureCamera.getBooleanExtra("intent_extra_choose_default_camera", false));
        // By the time the chooser is up, FakeCameraActivity's enabled setting must be back to
        // DEFAULT.
        ComponentName fake = new ComponentName(app, FakeCameraActivity.class);
        assertEquals("the stand-in handler is back to its manifest state", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(fake));
        ResolverWizardView wizard = null;
        // The wizard is added to the window manager rather than to the activity's layout, so it is
        // found among the views of the window manager's shadow.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(chooser.get().getWindowManager())).getViews()) {
            if (view instanceof ResolverWizardView) {
                wizard = (ResolverWizardView) view;
            }
        }
        assertNotNull("the step wizard lies over the chooser", wizard);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_select_launcher).getVisibility());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_tap_always).getVisibility());

        // The user picks this app, "Always": the secure camera intent now resolves to it.
        ComponentName main = new ComponentName(app, MainActivity.class);
        // Recording MainActivity as preferred for the filter acts out the user choosing it with
        // "Always", so resolving the intent now picks this app.
        app.getPackageManager().addPreferredActivity(secureFilter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{main, deviceCamera}, main);
        // Returns RESULT_OK for the secure camera request, as when the camera the chooser started
        // comes back.
        shadowOf(chooser.get()).receiveResult(secureCamera, Activity.RESULT_OK, null);
        // One second of main-looper time lets the wizard slide away and finish the chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the wizard slid away and took its activity along", chooser.get().isFinishing());

        // After pause and resume, the settings list no longer holds the set-default switch.
        settings.pause().resume();
        assertNull("already the default camera", fragment.findPreference(app.getString(R.string.setting_set_default_key)));
    }

    @Test
    @Config(application = StartRunner.Host.class)
    public void inTheStartedAppRemoveAdsReachesTheBillingStandInWhichAnswersUnpaid() throws Exception {
        // the start's own billing probe answers, and its ownership query finds nothing owned
        waitFor(() -> logged("LibIAP", "query succeeded:0"));
        PreferenceFragment fragment = mainList(openSettings().get());
        click(fragment, fragment.findPreference(RuntimeEnvironment.getApplication().getString(R.string.setting_remove_ads_key)));
        // The purchase ends with a "purchase canceled" log from RemoveAds, matching the unpaid
        // billing answer.
        waitFor(() -> logged("RemoveAds", "purchase canceled"));
    }

    /**
     * True if any log line under the tag begins with message, so text after it, such as a count,
     * still matches.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void moreSettingsSwitchesTurnTheirFeaturesOnAndOff() {
        Application app = RuntimeEnvironment.getApplication();
        // As Application.onCreate sets up the call assistant.
        CallConfigManager.init("LumenExpress", new CallScreenConfig());
        SettingsActivity activity = openSettings().get();
        // Taps the More row. The new fragment replaces the main list in the content frame once
        // pending transactions run.
        click(mainList(activity), mainList(activity).findPreference(app.getString(R.string.setting_key_more)));
        activity.getFragmentManager().executePendingTransactions();
        PreferenceFragment more = mainList(activity);
        assertTrue(more instanceof SettingsActivity.MoreSettingsFragment);

        click(more, more.findPreference(app.getString(R.string.locker_switcher)));
        // Each click flips one feature, checked through that feature's own setting: the locker and
        // the charging screen read enabled, and the SMS assistant reads disabled.
        assertTrue(LockerEnabledPrefs.isLockerEnabled());
        click(more, more.findPreference(app.getString(R.string.charging_switcher)));
        assertTrue(ChargingPreferences.isChargingScreenEnabled());
        click(more, more.findPreference(app.getString(R.string.setting_key_sms_assistant)));
        assertFalse(CallAssistantSettings.isSmsAssistantEnabled());
    }

    @Test
    public void moreSettingsStayOnScreenAfterTheActivityIsRecreated() {
        Application app = RuntimeEnvironment.getApplication();
        CallConfigManager.init("LumenExpress", new CallScreenConfig());
        ActivityController<SettingsActivity> controller = openSettings();
        click(mainList(controller.get()), mainList(controller.get()).findPreference(app.getString(R.string.setting_key_more)));
        controller.get().getFragmentManager().executePendingTransactions();

        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        assertTrue("still the more screen, not a new main list", mainList(controller.get()) instanceof SettingsActivity.MoreSettingsFragment);
    }

    private static ActivityController<SettingsActivity> openSettings() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
        // The theme is set on the built but not yet created activity, before setup runs create.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup();
    }

    private static PreferenceFragment mainList(SettingsActivity activity) {
        // The main list and the More screen both sit in android.R.id.content, so this returns
        // whichever one is showing.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Finds the row by identity among the adapter's items, then clicks it with a freshly made
        // row view, position and item id.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Fails the test when no row in the list holds the preference.
        throw new AssertionError("no row for " + preference.getKey());
    }
}
