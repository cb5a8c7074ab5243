/*
 * Sets up the app for whichever process it runs in and keeps several features in step with remote
 * config. onCreate compares the process name with the package name. The main process gets crash
 * reporting, keep-alive, ads, the image loader, feature managers and notification setup in a fixed
 * order, while a process named ":work" only starts keep-alive. One observer reacts to config,
 * session, attribution and assistant events by reloading filters, stickers and ad placements. A
 * broadcast receiver relays the attribution result as a config broadcast scoped to this package.
 * Helper methods write one-time preferences for locker type, install type and screen-size
 * reporting.
 */
package com.lantavel.colorcam.application;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravoria.call.CallAssistantSettings;
import com.bravoria.call.manager.CallConfigManager;
import com.bravoria.weather.plugin.NotificationScheduler;
import com.quatatro.lockscreen.LockScreenAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.app.alerts.AlertManager;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.AppPermissions;
import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.chargingscreen.settings.LockerSettings;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.device.permanent.KeepAlive;
import com.tormerio.device.permanent.PermanentService;
import com.tormerio.feature.headset.HeadsetPlugMonitor;
import com.tormerio.feature.notification.NotificationFeatureManager;
import com.tormerio.feature.notification.NotificationFeatureSettings;
import com.tormerio.feature.softgame.SoftGameManager;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.tormerio.iap.IapManager;
import com.tormerio.keyboardutils.purchase.RemoveAdsManager;
import com.tormerio.keyboardutils.appsuggestion.AppSuggestionManager;
import com.tormerio.keyboardutils.appsuggestion.AppSuggestionSettings;
import com.tormerio.keyboardutils.display.AttributionUtils;
import com.tormerio.keyboardutils.notification.LocalNotificationManager;
import com.kc.analytics.AnalyticsTracker;
import com.kc.common.ads.AdPlacementInitializer;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.SplashForAlbumActivity;
import com.lantavel.colorcam.ads.PUAdManager;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerManager;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.prompt.ExitPromptHelper;
import com.lantavel.colorcam.utils.EventTracker;
import com.lantavel.colorcam.utils.HalfScreenAdConfig;
import com.lantavel.colorcam.utils.StartupTasks;
import com.welrovan.LockScreenHelper;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GlUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.vallara.VallaRaSdk;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.PlacementManager;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.autopilot.Autopilot;
import net.vallara.service.ServiceInitializer;

public class Application extends AppContext {
    /**
     * Shared listener for every NotificationCenter name registered in initMainProcess. It is built
     * in the constructor so it exists before onCreate registers it, and it is removed in
     * onTerminate.
     */
    private NotificationObserver configListener;

    /**
     * Action of a lock-screen service in another package, which initMainProcess starts.
     */
    private final String lockServiceAction = "com.fasttrack.lockscreen.LockServicePhantom";

    public Application() {
        super();
        configListener = (name, data) -> {
            // A config change reloads filter and sticker data first, then re-activates the ad
            // placements that depend on config.
            if ("hs.commons.config.CONFIG_CHANGED".equals(name)) {
                FilterManager.loadFilters();
                StickerManager.getInstance().refresh();
                refreshAds();
            } else if ("hs.app.session.SESSION_START".equals(name)) {
                checkAppUpdate(false);
                AlertManager.onSessionStart();
            } else if ("hs.app.appsflyer.result".equals(name)) {
                recordInstallType();
                NotificationCenter.sendNotification("hs.commons.config.CONFIG_CHANGED");
            } else if ("NOTIFY_CHANGE_CALL_ASSISTANT".equals(name) || "NOTIFY_CHANGE_SMS_ASSISTANT".equals(name)) {
                loadLumenAds();
            }
        };
        // Runs at construction, before onCreate, in every process of the app.
        EventTracker.track("AppLaunch");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String packageName = getPackageName();
        String processName = getCurrentProcessName();
        // Secondary processes are named "<package>:<suffix>". Only the process whose name equals
        // the package runs the full setup.
        if (TextUtils.equals(processName, packageName)) {
            initMainProcess();
        } else {
            // other processes
            startWorkProcess(processName.replace(packageName + ":", ""));
        }
    }

    /**
     * Receives the suffix left after "<package>:" is stripped; for example, "<package>:work"
     * becomes "work". Any other suffix starts nothing.
     */
    private void startWorkProcess(String processName) {
        if (processName.equals("work")) {
            // Same keep-alive call as in the main process, with no foreground notification (null
            // and id 0).
            KeepAlive.start(true, true, null, new PermanentService.PermanentServiceListener() {
                @Override
                public Notification getForegroundNotification() {
                    return null;
                }

                @Override
                public int getNotificationId() {
                    return 0;
                }

                @Override
                public void onServiceCreate() {

                }
            });
        }
    }

    private void initMainProcess() {
        // Crash reporting starts first so that the logException calls below are recorded.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // A device without GLES 2.0 is only reported; startup goes on.
        if (!GlUtils.supportsGles2(getApplicationContext())) {
            com.crashlytics.android.Crashlytics.logException(new RuntimeException("OpenGL ES 2.0 is not supported on this phone."));
        }

        KeepAlive.start(true, true, null, new PermanentService.PermanentServiceListener() {
            @Override
            public Notification getForegroundNotification() {
                return null;
            }

            @Override
            public int getNotificationId() {
                return 0;
            }

            @Override
            public void onServiceCreate() {

            }
        });
        // startService can throw, for example a SecurityException or an IllegalStateException for
        // background starts on newer Android. The failure is logged and startup continues.
        try {
            Intent intent = new Intent(lockServiceAction);
            intent.setPackage("com.wallpaper.theme.privacy.camera.lock.screen");
            startService(intent);
        } catch (RuntimeException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        VallaRaSdk.getInstance().init(this);

        // If the expressAds section is missing or empty, the express ad manager is initialized
        // here and the condition is logged.
        if (!AdConfig.exists(new String[]{"expressAds"})
                || AdConfig.getSection("expressAds").isEmpty()) {
            ExpressAdManager.getInstance().init(this);
            com.crashlytics.android.Crashlytics.logException(new RuntimeException("Express Ad Config is invalid"));
        }

        // Creates the manager with the "Defuse" placement; the returned instance is not kept.
        PUAdManager.getInstance(this, "Defuse");
        checkLockerType();
        SoftGameManager.getInstance().setAdPlacements("Store", "Defuse");
        StartupTasks.run();
        ChargingScreenManager.init(true, "Cable", "CableReportExpress");
        LockScreenHelper.startLockScreen(this);
        HeadsetPlugMonitor.getInstance().setPlugged(true);
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Memory cache is one sixteenth of the heap limit; for example, a 256 MB maxMemory gives a
        // 16 MB cache.
        int maxUsableCache = (int) (Runtime.getRuntime().maxMemory() / 16);
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(AppContext.getContext())
                .defaultDisplayImageOptions(displayOptions)
                .memoryCacheSize(maxUsableCache)
                .build();
        ImageLoader.getInstance().init(imageLoaderConfig);
        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", configListener);
        NotificationCenter.addObserver("hs.app.session.SESSION_START", configListener);
        NotificationCenter.addObserver("hs.app.session.SESSION_END", configListener);
        NotificationCenter.addObserver("hs.app.appsflyer.result", configListener);
        NotificationCenter.addObserver("NOTIFY_CHANGE_CALL_ASSISTANT", configListener);
        NotificationCenter.addObserver("NOTIFY_CHANGE_SMS_ASSISTANT", configListener);
        // Registered on the Context, so broadcasts of this action delivered by the system are
        // caught, apart from the NotificationCenter path.
        registerReceiver(appsFlyerReceiver, new IntentFilter("hs.app.appsflyer.result"));
        DisplayUtils.init(getApplicationContext());
        // The shortcut is requested only when the launch count is 1.
        if (getLaunchInfo().launchCount == 1) {
            installSplashShortcut();
        }

        Autopilot.initialize(this, "Autopilot_10002_Config_test_20171201_203514.json");
        LockScreenAds.init("BoostDone", "Fuse");

        // Calling getInstance here creates the filter, sticker and live-sticker managers at
        // startup, before the notification handler below queries them.
        FilterManager.getInstance();
        StickerManager.getInstance();
        LiveStickerManager.getInstance();
        registerNotificationHandler();

        // The call screen config and its placement both use "LumenExpress", the same placement
        // that loadLumenAds activates.
        CallConfigManager.init("LumenExpress", new CallScreenConfig());
        CallConfigManager.setAdPlacement("LumenExpress");

        initIap();
        loadAds();
        ServiceInitializer.init(this);
        NotificationScheduler.getInstance().init(this, R.mipmap.ic_launcher);

        MediaController.getInstance().reloadAlbums();
        // Registered only in the main process, so the badge and delayed-kill logic applies there
        // alone.
        ActivityLifecycleMonitor.register(this);
        NotificationFeatureManager.init();
        reportScreenSize();
        AppSuggestionManager.getInstance().init(false, "LumenExpress");

        AdPlacementInitializer.init(this, "CameraRoll");
    }

    /**
     * Key that stores the chosen locker type; its presence marks that the type has already been
     * decided.
     */
    private final String lockerTypePrefKey = "locker_type_pref";

    /**
     * A stored type is applied at once; otherwise the type is decided 10 seconds later. The
     * Handler binds to the main looper because onCreate runs on the main thread.
     */
    private void checkLockerType() {
        if (Preferences.getDefault().contains(lockerTypePrefKey)) {
            int type = Preferences.getDefault().getInt(lockerTypePrefKey, 2);
            LockerSettings.getInstance().setLockerType(type);
        } else {
            new Handler().postDelayed(() -> updateLockerType(), 10 * 1000);
        }
    }

    private void updateLockerType() {
        // Type 1 is the base. Type 2 needs both eligibility and the NewUserPremiumLocker flag,
        // with true passed as the first argument.
        int defaultLockerType = 1;
        if (isPremiumLockerEligible() &&
                HSConfig.getBoolean(true, new String[]{"Application", "Locker", "Ads", "NewUserPremiumLocker"})) {
            defaultLockerType = 2;
        }
        // The type is stored before it is applied, so the next start takes the first branch of
        // checkLockerType.
        Preferences.getDefault().putInt(lockerTypePrefKey, defaultLockerType);
        LockerSettings.getInstance().setLockerType(defaultLockerType);
    }

    private boolean isPremiumLockerEligible() {
        int minimalVersion = HSConfig.getInteger(999, new String[]{"Application",
                "Locker", "PremiumLockerEnable", "VersionCode"});
        // Compares the version code at first launch with the configured minimum. With 999 passed
        // as first argument, a first launch at version 1000 qualifies and one at 998 does not.
        return AppContext.getFirstLaunchInfo().appVersionCode >= minimalVersion;
    }

    private void loadAds() {
        // Nothing is activated when ads have been removed.
        if (!RemoveAdsManager.getInstance().isAdsRemoved()) {
            PlacementManager.getInstance().activatePlacement(HalfScreenAdConfig.getSavedPagePlacement());
            InterstitialAdManager.getInstance().activatePlacements(new String[]{"Defuse"});
            if (NotificationFeatureSettings.isBoostDoneEnabled()) {
                PlacementManager.getInstance().activatePlacement("BoostDone");
            }
            PlacementManager.getInstance().activatePlacement("FilterDownload");
            PlacementManager.getInstance().activatePlacement("AppHalfScreenAd");
            InterstitialAdManager.getInstance().activatePlacements(new String[]{"Defuse"});
            PlacementManager.getInstance().activatePlacement("Store");

            InterstitialAdManager.getInstance().activatePlacements(new String[]{"Defuse"});
            PlacementManager.getInstance().activatePlacement("Store");

            PlacementManager.getInstance().activatePlacement("CameraRoll");

            ExpressAdManager.getInstance().activatePlacements("Cable");
            loadLumenAds();

            ExpressAdManager.getInstance().activatePlacements("HeadPage");

            ExpressAdManager.getInstance().activatePlacements("HomeMiddle");

            PlacementManager.getInstance().activatePlacement("AppHalfScreenAd");
            loadHomeAds();
        }
    }

    /**
     * Activates LumenExpress when the call assistant, SMS assistant or app suggestions are on. It
     * is called at startup and on assistant-change notifications.
     */
    private void loadLumenAds() {
        if (CallAssistantSettings.isCallAssistantEnabled() || CallAssistantSettings.isSmsAssistantEnabled() || AppSuggestionSettings.getInstance().isEnabled()) {
            ExpressAdManager.getInstance().activatePlacements("LumenExpress");
        }
    }

    /**
     * Relays the system broadcast as a CONFIG_CHANGED broadcast limited to this package and to
     * holders of the app's broadcast permission, then records the install type.
     */
    private BroadcastReceiver appsFlyerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("hs.app.appsflyer.result".equals(intent.getAction())) {
                Intent configChangedIntent = new Intent("hs.commons.config.CONFIG_CHANGED");
                configChangedIntent.setPackage(AppContext.getContext().getPackageName());
                sendBroadcast(configChangedIntent, AppPermissions.getBroadcastPermission(AppContext.getContext()));
                recordInstallType();
            }
        }
    };

    private void loadHomeAds() {
        String placement = HalfScreenAdConfig.getHomePagePlacement();
        // The home placement is activated only when the home-page flag or the home-function-entry
        // flag is set in config; false is passed as the first argument to both.
        if (isHomeAdsEnabled()) {
            PlacementManager.getInstance().activatePlacement(placement);
        }
    }

    private boolean isHomeAdsEnabled() {
        return HSConfig.getBoolean(false, new String[]{"Application", "Ads", "HomePage", "IsEnable"})
                || HSConfig.getBoolean(false, new String[]{"Application", "Ads", "HomeFuncEntry", "IsEnable"});
    }

    /**
     * Unlike loadAds, this does not check whether ads have been removed.
     */
    private void refreshAds() {
        PlacementManager.getInstance().activatePlacement(HalfScreenAdConfig.getSavedPagePlacement());
        loadHomeAds();
    }

    /**
     * The first lambda reports whether the item named in a request is already downloaded or done.
     * For stickers, filters and live stickers it uses the first entry whose name matches, and
     * returns false when none matches. It always returns false for "Challenge" and for unknown
     * types. The second lambda sets the launcher badge to 1.
     */
    private void registerNotificationHandler() {
        LocalNotificationManager.getInstance().init(NotificationBroadcastReceiver.class,
                request -> {
                    switch (request.getType()) {
                        case "Sticker": {
                            boolean isStickerDownloaded = false;
                            List<StickerGroup> stickerGroups = StickerManager.getInstance().getConfigGroups();
                            for (StickerGroup group : stickerGroups) {
                                if (group.getName().equals(request.getName())) {
                                    isStickerDownloaded = group.isDownloaded();
                                    break;
                                }
                            }
                            return isStickerDownloaded;
                        }
                        case "Filter": {
                            boolean isFilterDownloaded = false;
                            List<FilterInfo> filterTypes = FilterManager.getFilterInfos();
                            for (FilterInfo info : filterTypes) {
                                if (info.getName().equals(request.getName())) {
                                    isFilterDownloaded = info.isAvailable();
                                    break;
                                }
                            }
                            return isFilterDownloaded;
                        }
                        case "LiveSticker": {
                            boolean isLiveStickerDownloaded = false;
                            List<LiveSticker> liveStickers = LiveStickerManager.getInstance().getStickers();
                            for (LiveSticker sticker : liveStickers) {
                                String packId = request.getName();
                                if (TextUtils.equals(sticker.getName(), packId)) {
                                    isLiveStickerDownloaded = sticker.isDownloaded();
                                    break;
                                }
                            }
                            return isLiveStickerDownloaded;
                        }
                        case "Challenge":
                            return false;
                        case "Zodiac":
                            return ZodiacHelper.isZodiacDone();
                    }
                    return false;
                }, request -> ShortcutBadger.applyCount(getApplicationContext(), 1), false, false, R.drawable.default_notification_background);
    }

    /**
     * Lists every activity in this package that handles ACTION_MAIN, with no category filter, and
     * requests a home-screen shortcut only for the album splash activity.
     */
    private void installSplashShortcut() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setPackage(getPackageName());
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.name.equals(SplashForAlbumActivity.class.getName())) {
                createShortcut(resolveInfo.activityInfo);
            }
        }
    }

    /**
     * Builds the legacy launcher INSTALL_SHORTCUT broadcast; setting "duplicate" to false asks the
     * launcher not to add a second copy.
     */
    private void createShortcut(ActivityInfo activityInfo) {
        // Get component info
        ComponentName name = new ComponentName(
                activityInfo.applicationInfo.packageName,
                activityInfo.name);
        CharSequence cs = activityInfo.loadLabel(getPackageManager());
        int iconResId = activityInfo.getIconResource();

        // Create intent to trigger new shortcut
        Intent shortcutIntent = new Intent();
        shortcutIntent.setComponent(name);
        // Launch flags as a launcher would set them, so a tap on the shortcut brings an existing
        // task forward instead of starting another.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent intent = new Intent();
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cs);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        iconResId));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Logs the install source once, and only for non-organic installs. The flag is set only in
     * that case, so organic installs are checked again on each call and a later non-organic
     * attribution can still be logged.
     */
    private void recordInstallType() {
        if (!Preferences.getDefault().getBoolean("SP_INSTALL_TYPE_ALREADY_RECORD", false)) {
            if (!AttributionUtils.isOrganic()) {
                AnalyticsTracker.logEvent("install_type", "install_type", AttributionUtils.getInstallSource());
                Preferences.getDefault().putBoolean("SP_INSTALL_TYPE_ALREADY_RECORD", true);
            }
        }
    }

    /**
     * Session start passes false, so no toast appears there. The "up to date" toast shows only in
     * manual mode when no update alert was shown.
     */
    private void checkAppUpdate(boolean isManualMode) {
        if (!ExitPromptHelper.showUpdateAlertIfNeeded(isManualMode)) {
            if (isManualMode) {
                Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.apk_update_to_date_tip), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onTerminate is not called on production devices, so in practice the observer stays
     * registered for the life of the process.
     */
    @Override
    public void onTerminate() {
        NotificationCenter.removeObserver(configListener);
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed in attachBaseContext so that secondary dex files are loaded before onCreate
        // touches their classes.
        android.support.multidex.MultiDex.install(base);
    }

    /**
     * The remove-ads list holds the configured product id, or stays null when config gives an
     * empty id; the other list is passed as null.
     */
    private void initIap() {

        List<String> removeAdsList = null;
        List<String> removeRefreshAdsList = null;
        String removeAdsProductId = HSConfig.getString("", new String[]{"Application", "RemoveAds", "iapID"});
        if (!TextUtils.isEmpty(removeAdsProductId)) {
            removeAdsList = Collections.singletonList(removeAdsProductId);
        }

        IapManager.getInstance().setKnownProducts(removeRefreshAdsList, removeAdsList);
    }

    private void reportScreenSize() {
        String reportInstall = "App_Custom_Report_Install";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reported once per install: the flag in default shared preferences is set right after the
        // event is logged.
        if (!sharedPreferences.getBoolean(reportInstall, false)) {
            String key = "sw";
            String value;
            // Buckets the smallest width in dp: for example, 411 gives "sw320dp", 600 gives
            // "sw600dp" and 300 gives "others".
            int sw = getResources().getConfiguration().smallestScreenWidthDp;
            if (sw < 320) {
                value = "others";
            } else if (sw < 480) {
                value = "sw320dp";
            } else if (sw < 600) {
                value = "sw480dp";
            } else if (sw < 720) {
                value = "sw600dp";
            } else {
                value = "sw720dp";
            }
            AnalyticsTracker.logEvent(reportInstall, key, value);

            sharedPreferences.edit().putBoolean(reportInstall, true).apply();
        }
    }
}
