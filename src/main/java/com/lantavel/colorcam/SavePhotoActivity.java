/*
 * Shows the screen that appears after a photo is taken or edited, while the full-size bitmap is
 * written out in the background and the user sees either a native ad or an info card. The static
 * launch method stores the bitmap in pendingBitmap, writes a small JPEG thumbnail to app storage
 * and starts the activity with a shared-element transition. onCreate shows that thumbnail and
 * prepares the ad or the card. When the transition ends, or after one second at the latest, a
 * SaveImageTask receives the bitmap. Its onSuccess/onError callbacks set saveDone, which unlocks
 * the menu, back navigation and the full-screen overlay preview.
 */
package com.lantavel.colorcam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.alerts.RateAlert;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.ads.NativeAdView;
import com.tormerio.keyboardutils.display.BackgroundDrawables;
import com.tormerio.keyboardutils.purchase.RemoveAdsManager;
import com.tormerio.keyboardutils.view.FlashFrameLayout;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.engine.utils.SaveImageTask;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.AutoPilotUtils;
import com.lantavel.colorcam.utils.FileUtils;
import com.lantavel.colorcam.utils.HalfScreenAdConfig;
import com.lantavel.colorcam.utils.NetworkUtils;
import com.lantavel.colorcam.widget.MdProgressBar;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Receives ad-load callbacks from NativeAdView and save results from SaveImageTask.
 */
public class SavePhotoActivity extends BaseAppCompatActivity implements NativeAdView.OnAdLoadedListener, SaveImageTask.SaveCallback {

    /**
     * Matches the overlay-permission settings request started from the thumbnail click with its
     * result in onActivityResult.
     */
    private static int OVERLAY_REQUEST_CODE = 1;
    /**
     * Read once from config in seconds, default 0, and turned into milliseconds: a value of 2
     * gives 2000 ms as the minimum time the saving state stays visible.
     */
    private static final int SAVED_PHOTO_DELAY_MS = HSConfig.getInt(0, new String[]{"Application", "Ads", "SavedPhotoDelaySec"}) * 1000;
    /**
     * Hands the bitmap from launch to the new activity instance because it is not put in the
     * Intent. onCreate reads it for the preview and startSaveTask clears it.
     */
    public static Bitmap pendingBitmap;

    private MdProgressBar progressBar;
    private ImageView thumbnailView;
    /**
     * Set by either save callback. Back navigation, menu items, the preview and the card's exit
     * actions check it.
     */
    private boolean saveDone;
    private String sharePath;
    private NativeAdView adView;
    private FlashFrameLayout adLoadingContainer;
    SaveImageTask saveTask;
    private long startTimeMs;
    private FrameLayout fullScreenView;
    private WindowManager windowManager;
    /**
     * Tracks whether fullScreenView is currently attached to the WindowManager, so it is never
     * added twice or removed when absent.
     */
    private boolean fullScreenShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AnalyticsTracker.logEvent("photo_saved_page_show");

        progressBar = (MdProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgressWidth(2 * getResources().getDisplayMetrics().density);
        thumbnailView = (ImageView) findViewById(R.id.imageView);

        // The thumbnail URI written by launch. It is used both for display and, below, for
        // temp-file tracking.
        Uri uri = getIntent().getParcelableExtra("intent_thumbnail_uri");
        thumbnailView.setImageURI(uri);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ViewGroup rootView = (ViewGroup) findViewById(R.id.save_photo_root_view);
        // Inflated against rootView for layout params but not attached (false); it is later added
        // as a separate window. It holds a reference to pendingBitmap before startSaveTask clears
        // the static field.
        fullScreenView = (FrameLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.save_photo_full_screen_layout, rootView, false);
        ((ImageView) fullScreenView.findViewById(R.id.full_screen_iv)).setImageBitmap(pendingBitmap);
        // Tapping the overlay removes its window, which is the only way to close it besides
        // onPause.
        fullScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(fullScreenView);
                fullScreenShown = false;
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview opens only after the save has finished, and only once at a time.
                if (saveDone && !fullScreenShown) {
                    // On API 23 and later, drawing the overlay window needs the overlay
                    // permission. If it is missing, the system settings screen for this package is
                    // opened, and onActivityResult shows the preview once the permission is
                    // granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!Settings.canDrawOverlays(SavePhotoActivity.this)) {
                            Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                        } else {
                            showFullScreenView();
                        }
                    } else {
                        showFullScreenView();
                    }
                    AnalyticsTracker.logEvent("save_photoview_click");
                }
            }
        });

        // Hands the thumbnail file to FileUtils to be tracked as a temporary file, since launch
        // writes a new timestamped file for every save.
        FileUtils.trackTempFile(new File(uri.getPath()));

        // An ad is requested only with a network connection and when ads have not been removed.
        // Otherwise the info card is shown at once.
        if (NetworkUtils.isNetworkConnected(-1) && !RemoveAdsManager.getInstance().isAdsRemoved()) {
            View adLayoutView = View.inflate(this, R.layout.save_photo_ad_layout, null);
            adView = new NativeAdView(this);
            adView.setAdLayoutView(adLayoutView);
            FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adLayoutView.setLayoutParams(adLayoutParams);
            adView.setOnAdLoadedListener(this);
            adLayoutView.findViewById(R.id.ad_call_to_action).setBackgroundDrawable(BackgroundDrawables.createRippleFromColorRes(R.color.ad_button_blue));
            adLoadingContainer = (FlashFrameLayout) adLayoutView.findViewById(R.id.ad_loading_flash_container);
            // Waits for a layout pass after the ad has loaded, starts the loading flash unless the
            // vendor name equals the one literal checked, then unregisters itself so this runs
            // only once.
            adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (adView.isAdLoaded()) {
                        if (!TextUtils.equals(adView.getAdVendorName(), "FACEBOOKNATIVE")) {
                            adLoadingContainer.startFlash();
                        }
                        adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // The primary ad view is 90% of the screen width and that width divided by 1.9 high: a
            // 1080 px screen gives 972 × 511 px.
            adView.setPrimaryViewSize((int) (DisplayUtils.getScreenWidth() * 0.9), (int) ((DisplayUtils.getScreenWidth() * 0.9) / 1.9f));
            adView.loadAd(HalfScreenAdConfig.getSavedPagePlacement());
            FrameLayout container = (FrameLayout) findViewById(R.id.ad_container);
            // A view can have only one parent, so any existing parent is detached before adding to
            // ad_container.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adLp.gravity = Gravity.CENTER;
            container.addView(adView, adLp);
            // Fallback: if no ad has loaded within 3 seconds, message 1 replaces the ad container
            // with the info card. onAdLoaded cancels this message.
            handler.sendEmptyMessageDelayed(1, 3000);
        } else {
            showInfoCard();
        }

        // Runs last so the save starts after the thumbnail, ad and card setup.
        setupEnterTransition();
    }

    /**
     * Adds fullScreenView as its own full-screen window on top of other windows. The guard keeps
     * it from being added a second time.
     */
    private void showFullScreenView() {
        if (!fullScreenShown) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            // Replaces the flags passed to the constructor rather than adding to them.
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.gravity = Gravity.CENTER;
            windowManager.addView(fullScreenView, params);
            fullScreenShown = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay permission request is handled. If the user did not grant the
        // permission, just a log line is written and no preview appears.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                Logger.d("SYSTEM_ALERT_WINDOW permission not granted");
            } else {
                showFullScreenView();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay window lives outside the activity's view hierarchy, so it is removed
        // whenever the activity pauses. Without this it would stay on screen after leaving.
        if (fullScreenShown) {
            fullScreenShown = false;
            windowManager.removeView(fullScreenView);
        }
    }

    /**
     * Starts saving when the shared-element enter transition ends, so the background work does not
     * compete with the animation. Before Lollipop there is no such transition, so saving starts at
     * once.
     */
    private void setupEnterTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    Logger.log("SavePhotoActivity", "onTransitionStart");
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    Logger.log("SavePhotoActivity", "onTransitionEnd");
                    // Only a transition end starts the save. Cancel, pause and resume just log,
                    // which the one-second fallback below covers.
                    startSaveTask();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    Logger.log("SavePhotoActivity", "onTransitionCancel");
                }

                @Override
                public void onTransitionPause(Transition transition) {
                    Logger.log("SavePhotoActivity", "onTransitionPause");
                }

                @Override
                public void onTransitionResume(Transition transition) {
                    Logger.log("SavePhotoActivity", "onTransitionResume");
                }
            });
        } else {
            startSaveTask();
        }

        // Start saving after a second even if the transition end is not reported
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSaveTask();
            }
        }, 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logEvent("primary_activities_open", "activityName", getClass().getSimpleName());
    }

    /**
     * Guards startSaveTask, which is reached from up to two paths (transition end and the delayed
     * fallback). Only the first call does the work.
     */
    private boolean saveStarted = false;
    private void startSaveTask() {
        if (!saveStarted) {
            saveStarted = true;
            progressBar.setVisibility(View.VISIBLE);
            startTimeMs = SystemClock.elapsedRealtime();
            saveTask = new SaveImageTask(this);
            saveTask.setPayload(pendingBitmap);
            // Clearing the static field passes ownership of the bitmap to the task, so the
            // activity class no longer references it after the save starts.
            pendingBitmap = null;
            // Runs on the shared thread pool instead of the default serial executor, so other
            // queued AsyncTasks do not delay the save.
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Created with the default constructor, so it uses the looper of the thread that creates the
     * activity. Message 1 is the ad timeout posted in onCreate, and the delayed Runnables for the
     * save start and saved state go through here too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showInfoCard();
                    break;
            }
        }
    };




    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        Logger.log("SavePhotoActivity", "onEnterAnimationComplete");
    }

    /**
     * Swaps the ad area for a card whose content is chosen in order. If the configured alert
     * occasion is "save_page", it shows the remote alert when enabled, otherwise the store promo.
     * Otherwise it shows the locker alert if its state is 1, else the charging alert if its state
     * is 1, else the store promo.
     */
    private void showInfoCard() {


        // Hiding ad_container also covers the case where the 3-second timeout fires before any ad
        // loaded.
        findViewById(R.id.ad_container).setVisibility(View.GONE);
        findViewById(R.id.display_content_layout).setVisibility(View.VISIBLE);

        ImageView largeImage = (ImageView) findViewById(R.id.large_image);
        ImageView smallImage = (ImageView) findViewById(R.id.small_image);
        TextView infoTitle = (TextView) findViewById(R.id.info_title);
        TextView infoSubtitle = (TextView) findViewById(R.id.info_subtitle);
        TextView infoAction = (TextView) findViewById(R.id.info_action);

        if (TextUtils.equals(AutoPilotUtils.fetchAlertOccasion(), "save_page")) {
            if (AutoPilotUtils.isAlertEnabled()) {
                largeImage.setImageResource(R.drawable.camera_locker_enable_alert_top_image);
                smallImage.setImageResource(R.drawable.ic_camera);
                infoTitle.setText(AutoPilotUtils.getAlertTitle());
                infoSubtitle.setText(AutoPilotUtils.getAlertMessage());
                infoAction.setText(AutoPilotUtils.getAlertButtonText());
                // The button only notifies AutoPilotUtils; unlike the locker and charging cards it
                // does not leave this screen.
                infoAction.setOnClickListener(view -> AutoPilotUtils.onAlertOkClicked());
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A 3 dp margin on all sides of the small image: at density 3 this is 9 px.
                float smallImageMargin = 3.0f * AppContext.getContext().getResources().getDisplayMetrics().density;
                layoutParams.setMargins((int) smallImageMargin, (int) smallImageMargin, (int) smallImageMargin, (int) smallImageMargin);
                smallImage.setLayoutParams(layoutParams);

                ImageLoader.getInstance().displayImage(HSConfig.getString("Application", "Home", "BannerURL"), largeImage, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
                smallImage.setImageResource(R.drawable.save_photo_store_icon);

                infoTitle.setText(R.string.save_photo_get_more_element_title);
                infoSubtitle.setText(R.string.save_photo_get_more_element_subtitle);
                infoAction.setText(R.string.enable);
                infoAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SavePhotoActivity.this, StoreActivity.class);
                        startActivity(intent);
                        // Finishing here does not check saveDone, so the store opens even while
                        // the save is still in progress.
                        finish();
                    }
                });
            }

            infoAction.setBackgroundDrawable(BackgroundDrawables.createRippleFromColorRes(R.color.ad_button_blue));
        } else {
            // State 1 is the only value that selects the locker card; any other value falls
            // through to the charging check.
            if (LockerEnabledPrefs.getEnableAlertState() == 1) {
                largeImage.setImageResource(R.drawable.camera_locker_enable_alert_top_image);
                smallImage.setImageResource(R.drawable.ic_camera);
                infoTitle.setText(R.string.screen_locker_enable_alert_title);
                infoSubtitle.setText(R.string.screen_locker_enable_alert_message);
                infoAction.setText(R.string.enable);
                infoAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LockerEnabledPrefs.setLockerEnabled(true);
                        Toast.makeText(SavePhotoActivity.this, R.string.screen_locker_enable_alert_toast, Toast.LENGTH_LONG).show();
                        // Leaves only if the save is finished. If saving is still running, the
                        // user stays on the screen after enabling.
                        exitIfSaved();
                    }
                });

            } else if (ChargingPreferences.getEnableAlertState() == 1) {
                // Reached only when the locker alert state is not 1 and the charging alert state
                // is 1.
                largeImage.setImageResource(R.drawable.charging_enable_alert_top_image);
                smallImage.setImageResource(R.drawable.ic_battery);
                infoTitle.setText(R.string.charging_enable_alert_title);
                infoSubtitle.setText(R.string.charging_enable_alert_message);
                infoAction.setText(R.string.enable);
                infoAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargingPreferences.enableCharging(false);
                        Toast.makeText(SavePhotoActivity.this, R.string.save_photo_charging_enable, Toast.LENGTH_LONG).show();
                        exitIfSaved();
                    }
                });
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                float smallImageMargin = 3.0f * AppContext.getContext().getResources().getDisplayMetrics().density;
                layoutParams.setMargins((int) smallImageMargin, (int) smallImageMargin, (int) smallImageMargin, (int) smallImageMargin);
                smallImage.setLayoutParams(layoutParams);


                ImageLoader.getInstance().displayImage(HSConfig.getString("Application", "Home", "BannerURL"), largeImage, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
                smallImage.setImageResource(R.drawable.save_photo_store_icon);

                infoTitle.setText(R.string.save_photo_get_more_element_title);
                infoSubtitle.setText(R.string.save_photo_get_more_element_subtitle);
                infoAction.setText(R.string.enable);
                infoAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SavePhotoActivity.this, StoreActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            infoAction.setBackgroundDrawable(BackgroundDrawables.createRippleFromColorRes(R.color.ad_button_blue));
        }
    }

    /**
     * Used by the card buttons so that enabling a feature leaves the screen only once the photo is
     * safely written. Otherwise it does nothing.
     */
    private void exitIfSaved() {
        if (saveDone) {
            openAlbumAndFinish();
        }
    }

    /**
     * Entry point for other activities. A null bitmap is only reported to the crash logger and
     * nothing is launched. Otherwise the bitmap is kept in pendingBitmap for onCreate.
     */
    public static void launch(Activity activity, View fromView, Bitmap toSave, boolean fromCamera) {
        if (toSave == null) {
            com.crashlytics.android.Crashlytics.logException(new RuntimeException("Bitmap is null."));
        } else {
            pendingBitmap = toSave;
            // Thumbnail height is fixed at 75 dp and width keeps the bitmap's aspect ratio: at
            // density 2 the height is 150 px, and a 4000 × 3000 bitmap gives a width of 200 px.
            float dpHeight = 75;
            float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
            int heightPx = (int) (dpHeight * scale);
            int widthPx = (int) (heightPx * ((float) toSave.getWidth() / toSave.getHeight()));

            // The current time in the name gives each launch its own thumbnail file in internal
            // storage.
            File outFile = new File(AppContext.getContext().getFilesDir(), System.currentTimeMillis() + "saveTemp.jpg");
            // If writing fails, the exception is swallowed and the activity still starts with a
            // URI to the possibly empty file.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(toSave, widthPx, heightPx, false);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } catch (Exception e) {
            }

            // fromCamera decides later, in openAlbumAndFinish, whether leaving opens the album
            // screen.
            Intent intent = new Intent(activity, SavePhotoActivity.class);
            intent.putExtra("intent_start_from_camera", fromCamera);
            intent.putExtra("intent_thumbnail_uri", Uri.fromFile(outFile));
            // Scene transitions exist from API 21. fromView is matched to the thumbnail by the
            // shared transition name, which is what setupEnterTransition waits on.
            if (Build.VERSION.SDK_INT >= 21) {
                ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(activity, fromView, activity.getResources().getString(R.string.save_photo_transition_name));
                activity.startActivity(intent, activityOptions.toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Two menu resources are used, chosen by saveDone. showSavedState calls invalidateOptionsMenu
     * so the enabled version is inflated once saving ends.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (saveDone) {
            getMenuInflater().inflate(R.menu.save_photo_actionbar_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.save_photo_actionbar_menu_disable, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes both menu resources have at least two items. The first two follow saveDone in
        // either menu.
        menu.getItem(0).setEnabled(saveDone);
        menu.getItem(1).setEnabled(saveDone);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_share) {
            // sharePath is set only by a successful save, so after an error share does nothing.
            if (sharePath != null) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
                share.setType("image/*");
                startActivity(Intent.createChooser(share, "Share image"));
                AnalyticsTracker.logEvent("photo_saved_page_share_clicked");
            }

        } else if (id == R.id.action_home) {
            AnalyticsTracker.logEvent("photo_saved_page_home_clicked");
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("intent_extra_show_home", true);
            intent.putExtra("intent_extra_camera_activity_from_internal", true);
            // CLEAR_TOP removes activities above an existing MainActivity instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked with a toast until a save result arrives. After success or failure it
        // goes through openAlbumAndFinish.
        if (!saveDone) {
            Toast.makeText(this, getResources().getString(R.string.save_photo_now), Toast.LENGTH_SHORT).show();
        } else {
            openAlbumAndFinish();
        }
    }

    /**
     * Callers that did not come from the camera are sent to the album scan screen with a
     * rate-alert flag. In every case this activity finishes.
     */
    private void openAlbumAndFinish() {
        if (!getIntent().getBooleanExtra("intent_start_from_camera", false)) {
            Intent intent = new Intent(this, ScanAlbumActivity.class);
            intent.putExtra("intent_extra_edit_photo_from_key", "intent_extra_edit_photo_from_camera");
            intent.putExtra("intent_extra_show_rate_alert", true);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Shows the rate alert if it has not been shown yet, then delays the saved state so the
     * progress stays visible long enough.
     */
    @Override
    public void onSuccess(final String path) {
        if (!RateAlert.isShown()) {
            RateAlert.show();
        }
        // Keep the saving state visible for at least the configured delay
        long escapedTime = SystemClock.elapsedRealtime() - startTimeMs;
        // Example: with a 2000 ms setting and a save that took 500 ms, showSavedState runs after a
        // further 1500 ms. With the default 0 it always runs at once.
        if (escapedTime < SAVED_PHOTO_DELAY_MS) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSavedState(path);
                }
            }, SAVED_PHOTO_DELAY_MS - escapedTime);
        } else {
            showSavedState(path);
        }
    }

    /**
     * Switches the UI to the done state: records the path for sharing, rebuilds the menu,
     * completes the progress bar and shows the done icon and text.
     */
    private void showSavedState(String path) {
        saveDone = true;
        sharePath = path;
        invalidateOptionsMenu();
        progressBar.finish();
        findViewById(R.id.image_done).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.progress_text)).setText(R.string.save_photo_saved_to_album);
    }

    @Override
    public void onError(Exception e) {
        // Also marks the save done so the user can leave. No path is recorded and the progress bar
        // is not finished.
        saveDone = true;
        ((TextView) findViewById(R.id.progress_text)).setText(R.string.label_save_failed);
    }

    @Override
    public void onAdLoaded(NativeAdView adLayout) {
        // Cancels the 3-second info-card fallback, so a loaded ad stays in place of the card.
        handler.removeMessages(1);
    }
}
