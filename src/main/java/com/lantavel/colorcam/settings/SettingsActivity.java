/*
 * Builds the camera app's settings screen. The activity installs MainSettingsFragment into the
 * content area on a fresh start, and that fragment's "more" entry swaps in MoreSettingsFragment on
 * the fragment back stack. Each preference is wired in its fragment's onCreate to a store or
 * manager in another module, and an entry whose feature is unavailable or hidden is removed from
 * the hierarchy. MainSettingsFragment rechecks the default-camera and remove-ads entries on every
 * resume and whenever a remove-ads purchase notification arrives. The activity reports create,
 * start, stop and destroy to ActivityLifecycleTracker, and on stop it also passes whether the last
 * Back press left the screen.
 */
package com.lantavel.colorcam.settings;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bravoria.call.CallAssistantSettings;
import com.bravoria.call.activity.InCallThemePreviewActivity;
import com.bravoria.call.manager.CallConfigManager;
import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.framework.ActivityLifecycleTracker;
import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.keyboardutils.appsuggestion.AppSuggestionManager;
import com.tormerio.keyboardutils.purchase.RemoveAdsManager;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.application.CallScreenConfig;
import com.lantavel.colorcam.defaultcamera.DefaultCameraHelper;
import com.lantavel.colorcam.engine.camera.CameraManager;

import net.vallara.ads.common.PlacementManager;

import java.util.List;

/**
 * Settings screen hosting MainSettingsFragment and, from its "more" entry, MoreSettingsFragment.
 * It reports its lifecycle to ActivityLifecycleTracker, including whether the stop followed a Back press.
 */
public final class SettingsActivity extends DelegatingPreferenceActivity {

    /**
     * Set to true after a Back press that leaves the activity. onKeyDown resets it to false on a fresh Back key-down.
     */
    protected boolean backPressed = false;

    /**
     * Compares only the size bits of screenLayout against XLARGE. For example, a large screen
     * yields size value 3, which is below XLARGE's 4, so the result is false.
     */
    private static boolean isXLargeScreen(Context context) {
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after super.onCreate, when the delegate can supply the support action
        // bar.
        setActionBarTitle(getResources().getString(R.string.setting_fragment_title));
        // On recreation the FragmentManager restores the fragment that is already there, so the
        // replace runs only on a fresh start; otherwise a second MainSettingsFragment would be
        // created.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MainSettingsFragment()).commit();
        }
        ActivityLifecycleTracker.onActivityCreated(this);
    }

    private void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Multi-pane is reported only for extra-large screens, using the size check above.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    /**
     * No headers are added, so the screen shows only the fragment placed in onCreate.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two class names pass the framework's by-name fragment loading. In this code
        // MoreSettingsFragment is added by a direct transaction, so it does not go through this
        // check.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || MainSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // The up arrow behaves like Back. It pops MoreSettingsFragment when that is shown and
            // otherwise closes the activity, and onBackPressed records which of the two happened.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each tracker call comes after the matching super call, as in onStart and onStop.
        ActivityLifecycleTracker.onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleTracker.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // By the time the stop arrives after a Back press, onBackPressed has already set the flag.
        // ActivityLifecycleTracker can then tell leaving by Back apart from other stops.
        ActivityLifecycleTracker.onActivityStopped(this, backPressed);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 marks the first key-down of a press. Clearing the flag there drops
        // the result of an earlier Back that only popped a fragment, and key repeats from a held
        // button leave the flag alone.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Counted before super.onBackPressed because that call pops the back stack, after which
        // the count can no longer tell whether this press closed the activity. Example: with
        // MoreSettingsFragment shown the count is 1, so leaving is false; on the main list the
        // count is 0 and leaving is true.
        boolean leaving = getFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        // Set after super so the value is in place by the time onStop reports it.
        backPressed = leaving;
    }

    /**
     * Main list: shutter sound, set-as-default camera, remove ads, legal links and the link to
     * more settings, with the debug category stripped out.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MainSettingsFragment extends PreferenceFragment {
        /**
         * Kept as fields because refreshCameraSettings uses setDefaultPreference after onCreate,
         * and by then it may already have been removed from the screen.
         */
        private SwitchPreference setDefaultPreference;
        private Preference removeAdsPreference;

        private void setupMoreSettingsLink() {
            Preference moreSettingsPref = findPreference(getResources().getString(R.string.setting_key_more));
            moreSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Replaces the current fragment and pushes the transaction on the back stack.
                    // Back or up then returns to this list, and MoreSettingsFragment's onDestroy
                    // restores the main title.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Fragment fragment = new MoreSettingsFragment();
                    transaction.replace(android.R.id.content, fragment);
                    transaction.addToBackStack(null).commit();
                    return true;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_settings);
            setHasOptionsMenu(true);

            setupLegalLinks();

            // The switch is shown as on when the stored disabled flag is false.
            SwitchPreference shutterSoundPreference = (SwitchPreference) findPreference(getResources().getString(R.string.setting_shutter_sound_key));
            shutterSoundPreference.setDefaultValue(true);
            if (!ShutterSoundSettings.isShutterSoundDisabled()) {
                shutterSoundPreference.setChecked(true);
            }

            // If the camera cannot turn the shutter sound off, the switch is removed from the
            // camera category instead of being left without effect.
            if (CameraManager.canDisableShutterSound()) {
                shutterSoundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVlaue) {
                        // Inverts the stored flag instead of reading the new value, so it relies
                        // on each change event being exactly one flip of the switch.
                        ShutterSoundSettings.setShutterSoundDisabled(!ShutterSoundSettings.isShutterSoundDisabled());
                        return true;
                    }
                });
            } else {
                PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.setting_camera_key));
                category.removePreference(shutterSoundPreference);
            }

            setupMoreSettingsLink();

            setDefaultPreference = (SwitchPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.setting_set_default_key));
            setDefaultPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Turning the switch off is accepted. Turning it on logs an event, opens the
                    // default-camera chooser and returns false, so the switch stays off; once the
                    // app is the default, the next onResume removes the entry.
                    boolean checked = (boolean) o;
                    if (!checked) {
                        return true;
                    }
                    AnalyticsTracker.logEvent("settings_set_default_switch_on");
                    DefaultCameraHelper.openDefaultCameraChooser();
                    return false;
                }
            });

            // Tapping starts the remove-ads purchase. The entry disappears later through
            // purchaseListener or the next onResume, once the purchase is recorded.
            removeAdsPreference = getPreferenceScreen().findPreference(getResources().getString(R.string.setting_remove_ads_key));
            removeAdsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RemoveAdsManager.getInstance().purchaseRemoveAds();
                    return true;
                }
            });

            // purchaseListener is a field initializer, so it already exists when onCreate runs. It
            // is removed again in onDestroy, giving one add and one remove per fragment instance.
            NotificationCenter.addObserver("NOTIFICATION_REMOVEADS_PURCHASED", purchaseListener);

            // Remove debug settings
            PreferenceScreen rootScreen = (PreferenceScreen) findPreference("pref_screen");
            // Both lookups use literal keys from the preference XML, and the debug category is
            // removed unconditionally.
            PreferenceCategory debugPreferCategory = (PreferenceCategory) findPreference("pref_category_debug");
            rootScreen.removePreference(debugPreferCategory);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rechecked on every resume so that a choice made outside the app, such as picking the
            // default camera in the chooser, shows when the user comes back.
            refreshCameraSettings();
        }

        @Override
        public void onDestroy() {
            // Removed before super.onDestroy so that no purchase notification reaches a fragment
            // that is being torn down.
            NotificationCenter.removeObserver(purchaseListener);
            super.onDestroy();
        }

        /**
         * Can run repeatedly. Removing an entry that is already gone does nothing, and the
         * remove-ads lookup returns null once that entry has been removed, so its branch is then
         * skipped.
         */
        private void refreshCameraSettings() {
            PreferenceCategory cameraCategory = (PreferenceCategory)getPreferenceScreen().findPreference(
                    getResources().getString(R.string.setting_camera_key));
            // The default switch stays only while the default-camera guide is allowed and the app
            // is not yet the default, and in that case it is shown unchecked. In every other case
            // it is taken out of the camera category.
            if (DefaultCameraHelper.isDefaultGuideAllowed() && !DefaultCameraHelper.isDefaultCamera())
            {
                setDefaultPreference.setChecked(false);
            }
            else if (cameraCategory != null)
            {
                cameraCategory.removePreference(setDefaultPreference);
            }

            if (cameraCategory != null) {
                // Looked up again instead of read from the field, so that a null result shows the
                // entry has already been removed.
                Preference removeAdsPreference = findPreference(getResources().getString(R.string.setting_remove_ads_key));
                if (removeAdsPreference != null && RemoveAdsManager.getInstance().isRemoveAdsPurchased())
                {
                    cameraCategory.removePreference(removeAdsPreference);
                }
            }
        }

        /**
         * Reacts only to the remove-ads purchase notification name, refreshing so the remove-ads
         * entry disappears right after buying.
         */
        NotificationObserver purchaseListener = new NotificationObserver() {
            @Override
            public void onReceive(String s, DataBundle data) {
                if ("NOTIFICATION_REMOVEADS_PURCHASED".equals(s))
                {
                    refreshCameraSettings();
                }
            }
        };

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled;
            int i = item.getItemId();
            // Home here closes the whole activity rather than popping a fragment.
            if (i == android.R.id.home) {
                getActivity().finish();
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

        private void setupLegalLinks() {
            Preference privacyPolicyPref = findPreference(getResources().getString(R.string.setting_privacy_policy_key));
            privacyPolicyPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            try {
                                // The address is read from config under Application, Policy,
                                // PrivacyPolicy. Any exception from parsing it or from starting a
                                // viewer is caught and printed, and the click is still reported as
                                // handled.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HSConfig.getString("", new String[]{"Application", "Policy", "PrivacyPolicy"})));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
            );

            Preference termsOfSeviicePref = findPreference(getResources().getString(R.string.setting_terms_of_sevice_key));
            termsOfSeviicePref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            try {
                                // Same pattern as the privacy link, reading Application, Policy,
                                // TermsOfService.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HSConfig.getString("", new String[]{"Application", "Policy", "TermsOfService"})));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Secondary settings list. Each setup step either removes its entry when the feature is
     * unavailable or hidden, or binds the switch or link to its store.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MoreSettingsFragment extends PreferenceFragment {
        /**
         * The setup steps run in this order, and then the action bar title is switched to the
         * more-settings title. The cast to SettingsActivity assumes this fragment is hosted only
         * by that activity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings_more);
            setHasOptionsMenu(true);

            setupCharging();
            setupLocker();
            setupBoostNotification();
            setupCallAssistant();
            setupSmsAssistant();
            setupAppSuggestion();

            ((SettingsActivity) getActivity()).setActionBarTitle(getString(R.string.setting_item_more_settings));
        }

        @Override
        public void onDestroy() {
            // The main title is restored when this fragment is popped, because
            // MainSettingsFragment does not set a title itself.
            super.onDestroy();
            ((SettingsActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.setting_fragment_title));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled;
            int i = item.getItemId();
            // Home goes through the activity's Back handling, which pops this fragment off the
            // stack and records that the press did not leave the activity.
            if (i == android.R.id.home) {
                getActivity().onBackPressed();
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

        private void setupCallAssistant()
        {
            Preference preference = findPreference(getResources().getString(R.string.setting_key_call_assistant));
            // Assumes the configured object is the app's CallScreenConfig.
            CallScreenConfig application = (CallScreenConfig) CallConfigManager.getInstance().getConfig();
            // When the call assistant is available, the entry opens the in-call theme preview;
            // otherwise it is removed from the screen.
            if (application.isCallAssistantAvailable())
            {
                preference
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            Intent intent = new Intent(getActivity(), InCallThemePreviewActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    });
            }
            else
            {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                preferenceScreen.removePreference(preference);
            }
        }

        private void setupSmsAssistant()
        {
            SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.setting_key_sms_assistant));
            // The checked state is loaded from CallAssistantSettings before the availability
            // check, and the listener writes each new value straight back.
            switchPreference.setChecked(CallAssistantSettings.isSmsAssistantEnabled());
            CallScreenConfig app = (CallScreenConfig) CallConfigManager.getInstance().getConfig();
            if (app.isSmsAssistantAvailable())
            {
                switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    CallAssistantSettings.setSmsAssistantEnabled((boolean) newValue);
                    return true;
                });
            }
            else
            {
                getPreferenceScreen().removePreference(switchPreference);
            }
        }

        private void setupBoostNotification() {
            SwitchPreference boostNotificationPreference = (SwitchPreference) findPreference(getResources().getString(R.string.boost_notification_key));
            // Below API 16 the boost notification entry is removed and gets no listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getPreferenceScreen().removePreference(boostNotificationPreference);
            } else {
                boostNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning it on activates the BoostDone ad placement only when remove-ads
                        // has not been bought. Turning it off deactivates the placement
                        // regardless. Both paths log an analytics event and accept the change.
                        if ((boolean) newValue) {
                            if (RemoveAdsManager.getInstance().isRemoveAdsPurchased()) {
                                // Do Nothing
                            } else {
                                PlacementManager.getInstance().activatePlacement("BoostDone");
                            }
                            AnalyticsTracker.logEvent("phoneboost_enabled");
                        } else {
                            PlacementManager.getInstance().deactivatePlacements(new String[] {"BoostDone"});
                            AnalyticsTracker.logEvent("phoneboost_disabled");
                        }
                        return true;
                    }
                });
            }
        }

        private void setupAppSuggestion()
        {
            SwitchPreference appSuggestionPreference = (SwitchPreference) findPreference(getResources().getString(R.string.pref_key_app_suggestion_enabled));
            // If the manager hides the setting, the entry is removed; otherwise each new value is
            // passed to AppSuggestionManager.setEnabled.
            if (AppSuggestionManager.getInstance().isSettingHidden())
            {
                getPreferenceScreen().removePreference(appSuggestionPreference);
            } else
            {
                appSuggestionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o)
                    {
                        boolean newState = (boolean) o;
                        AppSuggestionManager.getInstance().setEnabled(newState);
                        return true;
                    }
                });
            }
        }

        private void setupLocker() {
            // State 0 removes the entry keyed "Locker" from the screen. State 1 sets the switch
            // off and state 2 sets it on, while any other value leaves the switch as inflated.
            if (LockerEnabledPrefs.getLockerState() == 0)
            {
                getPreferenceScreen().removePreference(findPreference("Locker"));
            } else
            {
                SwitchPreference lockerPreference = (SwitchPreference) findPreference(getString(R.string.locker_switcher));
                switch (LockerEnabledPrefs.getLockerState())
                {
                    case 1: //no enabled
                        lockerPreference.setChecked(false);
                        break;
                    case 2: //enabled
                        lockerPreference.setChecked(true);
                        break;
                }

                lockerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o)
                    {
                        // Stores the new value, and when it is false also calls onLockerDisabled.
                        LockerEnabledPrefs.setLockerEnabled((boolean) o);
                        if (!((boolean) o))
                        {
                            LockerEnabledPrefs.onLockerDisabled();
                        }
                        return true;
                    }
                });
            }
        }

        private void setupCharging() {
            // When hidden, the whole charging category is removed. Otherwise exactly one of the
            // two switches stays: the alert switch in alert mode, or the plain charging switch
            // otherwise. Only the remaining switch is given a listener.
            PreferenceGroup chargingCategory = (PreferenceGroup) findPreference(getString(R.string.charging_category_key));
            if (ChargingPreferences.isChargingSettingHidden()) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                preferenceScreen.removePreference(chargingCategory);
            } else if (ChargingPreferences.isChargingAlertMode()) {
                chargingCategory.removePreference(findPreference(getString(R.string.charging_switcher)));
                setupChargingSwitch(R.string.charging_alert_switcher);
            } else {
                chargingCategory.removePreference(findPreference(getString(R.string.charging_alert_switcher)));
                setupChargingSwitch(R.string.charging_switcher);
            }
        }

        private void setupChargingSwitch(int resID) {
            SwitchPreference chargingPreference = (SwitchPreference) findPreference(getResources().getString(resID));
            // ChargingPreferences.init is called before the enabled state is read. State 1
            // unchecks the switch and state 2 checks it, while other values leave it as inflated.
            ChargingPreferences.init();
            switch (ChargingPreferences.getChargingEnabledState()) {
                case 1: //no enabled
                    chargingPreference.setChecked(false);
                    break;
                case 2: //enabled
                    chargingPreference.setChecked(true);
                    break;
            }
            chargingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Enabling calls enableCharging with false. Disabling turns charging off and
                    // also tells ChargingScreenManager to stop the charging screen.
                    if ((boolean) o) {
                        ChargingPreferences.enableCharging(false);
                    } else {
                        ChargingPreferences.disableCharging();
                        ChargingScreenManager.getInstance().stopChargingScreen();
                    }
                    return true;
                }
            });
        }
    }

}
