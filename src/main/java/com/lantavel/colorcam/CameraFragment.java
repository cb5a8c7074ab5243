/*
 * Runs the camera screen. It binds the preview, shutter, photo/video switch, more menu and effect
 * panels, and sends their actions to a CameraModule. A shutter press goes through
 * onShutterPressed, which either starts a countdown or calls capture. Photos are rotated by
 * processBitmap and then frozen on screen for editing or saving, saved at once, or returned to the
 * calling app. Videos start and stop recording, with most controls hidden meanwhile. The filter,
 * beauty and sticker panels are child fragments in a bottom container; opening one shrinks the
 * shutter, and a touch on the preview or a back press slides it out and restores the shutter. The
 * module calls back when the camera is ready, on error, on face detection and when a video ends,
 * and the launching intent's action sets the start mode, lock-screen handling and intent result.
 */
package com.lantavel.colorcam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatatro.lockscreen.LockerUtils;
import com.crashlytics.android.Crashlytics;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.DrawableUtils;
import com.tormerio.keyboardutils.display.AttributionUtils;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.dialog.DialogBuilder;
import com.lantavel.colorcam.tiltshift.FocusTiltShiftGroup;
import com.lantavel.colorcam.tiltshift.TiltShiftGroup;
import com.lantavel.colorcam.engine.camera.CameraManager;
import com.lantavel.colorcam.engine.camera.CameraPreview;
import com.lantavel.colorcam.engine.camera.CameraPreviewHolder;
import com.lantavel.colorcam.engine.camera.module.CameraModule;
import com.lantavel.colorcam.engine.camera.module.CameraModuleListeners;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.utils.SaveImageTask;
import com.lantavel.colorcam.filter.FilterAdapter;
import com.lantavel.colorcam.filter.FilterListFragment;
import com.lantavel.colorcam.fragment.AnimatedFragment;
import com.lantavel.colorcam.fragment.BeautyFragment;
import com.lantavel.colorcam.fragment.KeyHandlingFragment;
import com.lantavel.colorcam.listener.ApplyListener;
import com.lantavel.colorcam.listener.IndexListener;
import com.lantavel.colorcam.listener.LiveStickerListener;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerPagerFragment;
import com.lantavel.colorcam.newmark.NewMarkManager;
import com.lantavel.colorcam.orientation.OrientationHelper;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.AlertPriorityUtils;
import com.lantavel.colorcam.utils.BitmapUtils;
import com.lantavel.colorcam.utils.FileUtils;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.lantavel.colorcam.utils.SlideAnimations;
import com.lantavel.colorcam.widget.BlurCoverView;
import com.lantavel.colorcam.widget.CameraBottomBarLayout;
import com.lantavel.colorcam.widget.CameraImageButton;
import com.lantavel.colorcam.widget.CameraMenuBtnBaseView;
import com.lantavel.colorcam.widget.FocusExposureView;
import com.lantavel.colorcam.widget.GridPreview;
import com.lantavel.colorcam.widget.InoperableView;
import com.lantavel.colorcam.widget.ShutterButton;
import com.lantavel.colorcam.defaultcamera.DefaultCameraHelper;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements the listener interfaces so that the camera module, preview holder, media controller,
 * panels and blur overlay all call back into this one fragment. Most state lives in fields shared
 * between those callbacks and the click handlers set up in bindViews and initMoreMenu.
 */
public class CameraFragment extends KeyHandlingFragment implements
        MediaController.MediaChangeListener,
        IndexListener, LiveStickerListener, ApplyListener,
        CameraPreviewHolder.TouchEventListener, CameraModuleListeners.CameraErrorListener,
        CameraModuleListeners.CameraReadyListener, CameraManager.FaceDetectedCallback,
        FilterAdapter.OnFilterSelectedListener, BlurCoverView.BlurEffectListener {
    // 0: photo mode, 1: video mode
    private int cameraMode = 0;
    /**
     * Current countdown setting, cycled by the timer menu button. OFF makes the shutter capture
     * immediately.
     */
    private TimerMode timerMode = TimerMode.OFF;
    /**
     * True only while countdownRunnable is scheduled. A shutter press, volume key or back press
     * during this time cancels the countdown instead of capturing.
     */
    private boolean timerCounting = false;
    /**
     * Wall-clock time at which the countdown fires. cancelTimer resets it to 0.
     */
    private long timerEndTime = 0;

    private RelativeLayout freezeLayout;
    private RelativeLayout rootLayout;
    private OrientationHelper orientationHelper;
    /**
     * Scaled touch slop used by handleFocusTouchEvent to tell a vertical drag from a tap.
     */
    private int touchSlop;
    private RelativeLayout modeSwitchLayout;
    /**
     * True while a captured photo is shown in the freeze layout. handleKey and onBackPressed check
     * it.
     */
    private boolean frozen = false;
    /**
     * Rotated capture kept for the freeze layout's edit and save buttons, while the on-screen
     * freeze image shows the unrotated frame.
     */
    private Bitmap frozenBitmap;
    private CameraPreviewHolder previewHolder;
    private CameraPreview cameraPreview;
    private CameraImageButton flashButton;
    private CameraImageButton switchCameraButton;
    private CameraImageButton moreButton;
    private LinearLayout moreMenuLayout;
    private CameraMenuBtnBaseView timerMenuButton;
    private BlurCoverView blurCoverView;
    private TextView messageView;
    private TextView liveStickerMessageView;
    private FocusExposureView focusView;
    private Handler handler = new Handler();
    /**
     * Posted with a delay after focusing or adjusting exposure. Every new focus removes it first
     * so the ring is not hidden early.
     */
    private Runnable hideFocusRunnable = () -> focusView.setVisibility(View.INVISIBLE);
    private GridPreview gridPreview;
    private CameraMenuBtnBaseView gridMenuButton;
    private CameraMenuBtnBaseView blurMenuButton;
    private CameraMenuBtnBaseView vignetteMenuButton;
    private Random random = new Random();
    /**
     * Set in onCreateView when no notification item was passed. show() consumes it, so the alert
     * check runs on the first show only.
     */
    private boolean pendingDefaultCameraCheck = false;
    private TextView countdownText;
    private View flashOverlay;
    private ImageView freezePreview;
    private TextView videoTimerText;

    /**
     * Looks up the views of the inflated root layout and wires their click handlers; it must run
     * after rootLayout is inflated and before anything uses the button fields. A layout slot that
     * holds an InoperableView leaves the matching field null, which is why homeButton,
     * dismissPreviewButton, flashButton and previewRatioButton are null-checked everywhere.
     */
    private void bindViews() {
        cameraPreview = (CameraPreview) rootLayout.findViewById(R.id.camera_preview);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        previewHolder = (CameraPreviewHolder) rootLayout.findViewById(R.id.camera_preview_holder);
        previewHolder.setEventListener(this);
        if (rootLayout.findViewById(R.id.home_button) instanceof InoperableView) {
            homeButton = null;
        } else {
            homeButton = (CameraImageButton) rootLayout.findViewById(R.id.home_button);
            // The new mark is cleared on tap before navigating to page 0.
            homeButton.setOnClickListener(v -> {
                if (homeButton.isNewMarkShown()) {
                    homeButton.setShowNewMark(false);
                }
                ((MainActivity) getActivity()).
                        navigateToPage(0, "camera_home_icon_clicked");
            });
            homeButton.setShowNewMark(NewMarkManager.getInstance().hasNewMark("MENU_HOME"));
            homeButton.setNewMarkTopMargin(12);
            homeButton.setNewMarkRightMargin(12);
        }
        if (rootLayout.findViewById(R.id.dismiss_preview_button) instanceof InoperableView) {
            dismissPreviewButton = null;
        } else {
            dismissPreviewButton = (CameraImageButton) rootLayout.findViewById(R.id.dismiss_preview_button);
            dismissPreviewButton.setOnClickListener(v -> {
                        ((MainActivity) getActivity()).
                                navigateToPage(0, "camera_dismiss_icon_clicked");
                    }
            );
        }
        if (rootLayout.findViewById(R.id.flash_button) instanceof InoperableView) {
            flashButton = null;
        } else {
            flashButton = (CameraImageButton) rootLayout.findViewById(R.id.flash_button);
            flashButton.setOnClickListener(v -> toggleFlash());
        }

        if (rootLayout.findViewById(R.id.preview_ratio_button) instanceof InoperableView) {
            previewRatioButton = null;
        } else {
            previewRatioButton = (CameraImageButton) rootLayout.findViewById(R.id.preview_ratio_button);
        }
        if (previewRatioButton != null) {
            previewRatioButton.setOnClickListener(v -> {
                int nOnImgId = 0;
                int nOffImgId = 0;

                // A running countdown is cancelled so no shot is taken while the preview ratio
                // changes.
                cancelTimer();
                cameraModule.nextPreviewRatio();
                // Maps the new ratio to an icon pair. The first id is the light icon and the
                // second the black variant, which setIconsLightMode picks through showOffImage on
                // a light background.
                switch (cameraModule.getPreviewRatio()) {
                    case Fullscreen:
                        nOnImgId = R.drawable.ic_ratio_full;
                        nOffImgId = R.drawable.ic_ratio_full_black;
                        break;
                    case Ratio4_3:
                        nOnImgId = R.drawable.ic_ratio_4_3;
                        nOffImgId = R.drawable.ic_ratio_4_3_black;
                        break;
                    case Ratio1_1:
                        nOnImgId = R.drawable.ic_ratio_1_1;
                        nOffImgId = R.drawable.ic_ratio_1_1_black;
                        break;
                }

                previewRatioButton.setImageResIds(nOnImgId, nOffImgId);
            });
        }
        beautyButton = rootLayout.findViewById(R.id.beauty_button);
        beautyButton.setOnClickListener(v -> openBeautyPanel());
        stickerButton = rootLayout.findViewById(R.id.sticker_button);
        stickerButton.setOnClickListener(v -> openStickerPanel(cameraModule.getLiveSticker()));
        stickerButton.setVisibility(View.GONE);
        filterButton = rootLayout.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(v -> openFilterPanel());

        switchCameraButton = (CameraImageButton)
                rootLayout.findViewById(R.id.switch_camera_button);
        switchCameraButton.setOnClickListener(v -> {
            // Further taps are blocked until onCameraReady enables the button again after the
            // switch.
            switchCameraButton.setEnabled(false);
            cancelTimer();
            cameraModule.switchCamera();

            AnalyticsTracker.logEvent("camera_front_switch",
                    "camera_facing",
                    cameraModule.isFrontCamera() ?
                            "front" : "back");

        });
        videoShutterButton =
                (CameraImageButton) rootLayout.findViewById(R.id.video_shutter_button);
        videoShutterButton.setOnClickListener(v -> {
            // Acts only in video mode: it grabs the current preview frame, flashes the screen and
            // saves the rotated frame in the background. It does not call stopRecording.
            if (cameraMode == 1) {
                Bitmap frame = cameraModule.captureBitmap(false);
                flashScreen();
                runPostProcessing(processBitmap(frame));
            }
        });
        videoTimerText = (TextView) rootLayout.findViewById(R.id.video_timer);
        effectsBar = rootLayout.findViewById(R.id.effects_function_bar);
        shutterButton = (ShutterButton) rootLayout.findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(v -> onShutterPressed());
        galleryButton = (ImageView) rootLayout.findViewById(R.id.gallery_button);
        galleryButtonRegion = rootLayout.findViewById(R.id.gallery_button_region);
        galleryCardView = (CardView) rootLayout.findViewById(R.id.gallery_button_card_view);
        galleryButtonRegion.setOnClickListener(v -> {
            // In a lock-screen session with a locked gallery, a confirm dialog stands in front of
            // the gallery.
            if (galleryLocked) {
                // The negative button carries the cancel label and only dismisses. The positive
                // button opens the gallery and posts the locker finish event.
                DialogBuilder.create(
                        getActivity(),
                        R.style.Theme_AppCompat_Light_Dialog_Alert_Self)
                        .setMessage(getString(R.string.alert_enter_gallery_in_secure_camera_mode))
                        .setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> dialog.dismiss()).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    openGallery();
                    NotificationCenter.sendNotification("locker_event_finish_self");
                })
                        .build()
                        .show();
            } else {
                openGallery();
            }
        });
        bottomBarLayout =
                (CameraBottomBarLayout) rootLayout.findViewById(R.id.camera_bottom_bar_layout);
        moreButton = (CameraImageButton) rootLayout.findViewById(R.id.more_button);
        moreButton.setOnClickListener(v -> toggleMoreMenu());

        photoModeText = (TextView) rootLayout.findViewById(R.id.tv_photo);
        // Tapping the label of the mode already in use does nothing; otherwise switchMode flips
        // between the two modes.
        photoModeText.setOnClickListener(v -> {
            if (cameraMode != 0) {
                switchMode();
            }
        });

        videoModeText = (TextView) rootLayout.findViewById(R.id.tv_video);
        videoModeText.setOnClickListener(v -> {
            if (cameraMode != 1) {
                switchMode();
            }
        });

        modeSwitchLayout = (RelativeLayout) rootLayout.findViewById(R.id.rl_video_and_photo_switch);
    }

    /**
     * Toggles the module's flash and then reads the new state for the message, the analytics label
     * and the icons, so all three show the same state.
     */
    private void toggleFlash() {
        cameraModule.toggleFlashMode();
        showMessage(cameraModule.isFlashOn() ?
                R.string.flash_on_message : R.string.flash_off_message);
        String logLabel = cameraModule.isFlashOn() ? "on" : "off";
        updateFlashUi();

        AnalyticsTracker.logEvent("camera_flash_switch",
                "logLabel", logLabel);
    }

    /**
     * Inflates the menu on first use and then toggles it. Showing fades it in; hiding goes through
     * hideMoreMenu.
     */
    private void toggleMoreMenu() {
        if (moreMenuLayout == null) {
            initMoreMenu();
        }

        if (moreMenuShown) {
            hideMoreMenu();
        } else {
            // Alpha is reset to 0 so a reopened menu fades from invisible. setListener(null)
            // clears the listener hideMoreMenu left on the same view animator, which would
            // otherwise make the menu invisible again when this fade ends.
            moreMenuLayout.setVisibility(View.VISIBLE);
            moreMenuLayout.setAlpha(0f);
            moreMenuLayout.animate().alpha(1.0f).setListener(null);
            moreMenuShown = true;
        }
        AnalyticsTracker.logEvent("camera_more_button_clicked");
    }

    private void initMoreMenu() {
        // A ViewStub can be inflated only once, so this runs only while moreMenuLayout is null.
        ViewStub viewStub = (ViewStub) rootLayout.findViewById(R.id.viewstub);
        moreMenuLayout = (LinearLayout) viewStub.inflate();

        if (moreMenuLayout.findViewById(R.id.more_menu_ratio) instanceof InoperableView) {
            ratioMenuButton = null;
        } else {
            ratioMenuButton = (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_ratio);
            // Cycles the preview ratio like previewRatioButton but changes only the menu item's
            // off image.
            ratioMenuButton.setOnClickListener(v -> {
                int nOnImgId = 0;
                cancelTimer();
                cameraModule.nextPreviewRatio();
                switch (cameraModule.getPreviewRatio()) {
                    case Fullscreen:
                        nOnImgId = R.drawable.ic_ratio_full;
                        break;
                    case Ratio4_3:
                        nOnImgId = R.drawable.ic_ratio_4_3;
                        break;
                    case Ratio1_1:
                        nOnImgId = R.drawable.ic_ratio_1_1;
                        break;
                }
                ratioMenuButton.setOffImageId(nOnImgId);
            });
        }

        if (moreMenuLayout.findViewById(R.id.more_menu_flash) instanceof InoperableView) {
            flashMenuButton = null;
        } else {
            flashMenuButton = (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_flash);
            // Sets the menu item's icon and enabled state before the first tap can happen.
            updateFlashUi();
            flashMenuButton.setOnClickListener(v -> {
                if (cameraModule.isFlashAvailable()) {
                    toggleFlash();
                }
            });
        }

        timerMenuButton =
                (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_timer);
        timerMenuButton.setOnClickListener(v -> {
            // A countdown in progress is cancelled so the pending shot does not fire after the
            // setting changes.
            if (timerCounting) {
                cancelTimer();
            }
            // Cycles OFF, 3 s, 10 s and back to OFF as ordinal + 1 modulo the number of modes.
            // From ON_10s (ordinal 2) the next value is (2 + 1) % 3 = 0, which is OFF.
            TimerMode[] modes = TimerMode.values();
            timerMode = modes[(timerMode.ordinal() + 1) % modes.length];
            showMessage(timerMode.labelRes);
            timerMenuButton.setOnImageResId(timerMode.iconRes);
            timerMenuButton.setTurnedOn(timerMode.isTimed());
            AnalyticsTracker.logEvent("camera_more_button_clicked",
                    "type", "timer");
        });

        vignetteMenuButton =
                (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_vigenette);
        vignetteMenuButton.setOnClickListener(v -> {
            vignetteMenuButton.toggleTurnedOn();
            cameraModule.setVignetteEnabled(vignetteMenuButton.isTurnedOn());
            AnalyticsTracker.logEvent("camera_more_button_clicked",
                    "type", "vignette");
        });

        touchMenuButton = (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_touch);
        touchMenuButton.setOnClickListener(v -> {
            touchMenuButton.toggleTurnedOn();

            // Touch-to-shoot and blur exclude each other. Turning touch on sets blur mode 0 and
            // refreshes the blur button.
            if (touchMenuButton.isTurnedOn() && blurCoverView != null) {
                blurCoverView.setCurrentMode(0);
                updateBlurMenu();
            }

            if (touchMenuButton.isTurnedOn()) {
                showMessage(R.string.touch_on_message);
            } else {
                showMessage(R.string.touch_off_message);
            }
            AnalyticsTracker.logEvent("camera_more_button_clicked",
                    "type", "touch");
        });

        gridMenuButton = (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_grid);
        gridMenuButton.setOnClickListener(v -> {
            // The grid view is looked up on the first toggle only.
            if (gridPreview == null) {
                gridPreview = (GridPreview) rootLayout.findViewById(R.id.camera_preview_gridview);
            }
            gridMenuButton.toggleTurnedOn();
            if (gridMenuButton.isTurnedOn()) {
                gridPreview.setVisibility(View.VISIBLE);
                gridPreview.setGridOn(true);
            } else {
                gridPreview.setVisibility(View.GONE);
                gridPreview.setGridOn(false);
            }
            AnalyticsTracker.logEvent("camera_more_button_clicked",
                    "type", "grid");
        });
        blurMenuButton = (CameraMenuBtnBaseView) moreMenuLayout.findViewById(R.id.more_menu_blur);
        blurMenuButton.setOnClickListener(v -> {
            // On first use the blur overlay is found and given this fragment as its
            // BlurEffectListener.
            if (blurCoverView == null) {
                blurCoverView =
                        (BlurCoverView) rootLayout.findViewById(R.id.camera_blur_coverview);
                blurCoverView.setApplyBlurEffectListener(this);
            }
            blurCoverView.cycleMode();
            updateBlurMenu();

            // The other half of the touch/blur exclusion: any non-zero blur mode turns
            // touch-to-shoot off and shows a message.
            if (blurCoverView.getCurrentMode() != 0 &&
                    touchMenuButton != null && touchMenuButton.isTurnedOn()) {
                showMessage(R.string.touch_off_message);
                touchMenuButton.setTurnedOn(false);
            }
            AnalyticsTracker.logEvent("camera_more_button_clicked",
                    "type", "blur");
        });
    }

    // Blur modes: 0 = off, 1 = circle, 2 = line
    private void updateBlurMenu() {
        // Does nothing until both the blur button and the overlay exist. Mode 0 shows the off
        // icon; modes 1 and 2 turn the button on with the circle or line icon.
        if (blurMenuButton != null && blurCoverView != null) {
            int mode = blurCoverView.getCurrentMode();
            switch (mode) {
                case 0:
                    blurMenuButton.setTurnedOn(false);
                    blurMenuButton.setOnImageResId(R.drawable.ic_blur_off_img);
                    break;
                case 1:
                    blurMenuButton.setTurnedOn(true);
                    blurMenuButton.setOnImageResId(R.drawable.ic_blur_circle);
                    break;
                case 2:
                    blurMenuButton.setTurnedOn(true);
                    blurMenuButton.setOnImageResId(R.drawable.ic_blur_line);
                    break;
            }


            // An active blur mode also switches touch-to-shoot off and shows the overlay. Mode 0
            // keeps the overlay invisible.
            if (mode != 0) {
                if (touchMenuButton != null) {
                    touchMenuButton.setTurnedOn(false);
                }
                blurCoverView.setVisibility(View.VISIBLE);
            } else {
                blurCoverView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the lock icon while the gallery is locked. Otherwise it loads a thumbnail of the
     * camera album's first item off the main thread, or shows a placeholder when getFirstPhoto
     * returns null.
     */
    private void refreshGalleryButton() {
        if (galleryLocked) {
            galleryButton
                    .setImageDrawable(
                            DrawableUtils
                                    .getVectorDrawable(
                                            getContext(),
                                            R.drawable.ic_gallery_lock));
        } else {
            String albumId = MediaController.getInstance().getCameraAlbumId();
            MediaController.MediaItem photo =
                    MediaController.getInstance().getFirstPhoto(albumId);
            if (photo != null) {
                // The serial executor runs these loads one after another, so the last refresh
                // requested is the one that sets the final image.
                new ThumbnailLoadTask(bitmap -> galleryButton.setImageBitmap(bitmap))
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, photo);
            } else {
                galleryButton.setImageResource(R.drawable.photo_placeholder);
            }
        }
    }

    /**
     * Opens the album screen tagged as entered from the camera, with the interstitial-ad extra set
     * to true.
     */
    private void openGallery() {
        Intent i = new Intent(getActivity(), ScanAlbumActivity.class);
        i.putExtra("intent_extra_edit_photo_from_key", "intent_extra_edit_photo_from_camera");
        i.putExtra("intent_extra_show_interstitial_ad", true);
        startActivity(i);

        AnalyticsTracker.logEvent("photo_preview_click",
                "photo_preview_click_entry",
                "camera");
    }

    /**
     * Bound once so that resetRecordTimer removes the same instance that tickRecordTimer posts.
     */
    private Runnable timerUpdater = this::tickRecordTimer;
    private AnimatorSet shutterAnimator;

    /**
     * Formats elapsed time as HH:MM:SS. For example, 3725000 ms is 3725 s, giving 1 h, (3725 %
     * 3600) / 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05. Hours do not wrap. Locale.US
     * keeps the digits Western whatever the device locale.
     */
    private void showElapsedTime(long elapsedMs) {
        long secondsTotal = elapsedMs / 1000;
        long hours = (secondsTotal / 3600);
        long minutes = (secondsTotal % 3600) / 60;
        long seconds = secondsTotal % 60;
        String str = String.format(Locale.US, "%02d:%02d:%02d", hours,
                minutes, seconds);
        videoTimerText.setText(str);
    }

    private long recordStartTime;

    /**
     * Records the start time and shows the first tick at once. Each tick then reposts itself every
     * second until resetRecordTimer removes it.
     */
    private void startRecordTimer() {
        recordStartTime = System.currentTimeMillis();
        tickRecordTimer();
    }

    private void tickRecordTimer() {
        showElapsedTime(System.currentTimeMillis() - recordStartTime);
        // The shown value is recomputed from recordStartTime on every tick, so late ticks do not
        // add up in the displayed time.
        handler.postDelayed(timerUpdater, 1000);
    }

    /**
     * Stops the ticking and shows 00:00:00. The video-finish listener calls it after logging the
     * duration.
     */
    private void resetRecordTimer() {
        recordStartTime = System.currentTimeMillis();
        showElapsedTime(0);
        handler.removeCallbacks(timerUpdater);
    }

    /**
     * Syncs the flash button and the flash menu item with the module's flash state and flash
     * availability. Without a camera module it only reports a NullPointerException and returns.
     */
    private void updateFlashUi() {
        if (cameraModule == null) {
            Crashlytics.logException(new NullPointerException());
            return;
        }

        boolean on = cameraModule.isFlashOn();
        if (flashButton != null) {
            flashButton.setImageResIds(
                    on ? R.drawable.ic_flash_on : R.drawable.ic_flash_off,
                    on ? R.drawable.ic_flash_on_black : R.drawable.ic_flash_off_black
            );
        }

        if (flashMenuButton != null) {
            flashMenuButton.setOnImageResId(
                    on ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
            flashMenuButton.setTurnedOn(on);
        }

        // When no flash is available, both controls are disabled and dimmed: image alpha 100 out
        // of 255 for the button and view alpha 0.5 for the menu item.
        if (cameraModule.isFlashAvailable()) {
            if (flashButton != null) {
                flashButton.setEnabled(true);
                flashButton.setImageAlpha(255);
            }
            if (flashMenuButton != null) {
                flashMenuButton.setEnabled(true);
                flashMenuButton.setAlpha(1.0f);
            }
        } else {
            if (flashButton != null) {
                flashButton.setEnabled(false);
                flashButton.setImageAlpha(100);
            }
            if (flashMenuButton != null) {
                flashMenuButton.setEnabled(false);
                flashMenuButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * OrientationHelper calls this with each new device orientation.
     */
    private OrientationHelper.OrientationListener orientationListener = orientation -> applyOrientation(orientation);
    private boolean touchAllowed;
    private float touchDownY;

    /**
     * Computes the icon rotation relative to the screen. A device at 90° with the screen at 0°
     * gives 90. A device at 0° with the screen at 90° gives -90 for the animation and (-90 + 360)
     * % 360 = 270 for the module, which gets a value from 0 to 359.
     */
    private void applyOrientation(OrientationHelper.Orientation orientation) {
        int displayRotation = OrientationHelper.toDegrees(orientation);
        int screenRotation = DisplayUtils.getRotationDegrees();
        animateRotation(displayRotation - screenRotation);
        cameraModule.setDisplayRotation((displayRotation - screenRotation + 360) % 360);
    }

    private ValueAnimator rotateAnimator;

    private void animateRotation(int rotation) {
        // A running rotation is cancelled first so that two animators never update the same views.
        // The new one starts from the shutter button's current rotation.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }

        float current = shutterButton.getRotation();
        // Rotate along the shorter way
        if (rotation - current > 180) {
            rotation -= 360;
        } else if (rotation - current < -180) {
            rotation += 360;
        }
        // Example: from current 0 to target 270, 270 - 0 > 180, so the target becomes -90 and the
        // icons turn 90° back instead of 270° forward.
        rotateAnimator = ValueAnimator.ofFloat(current, rotation);
        rotateAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Optional buttons and the more-menu items, which exist only after the menu is first
            // inflated, are null-checked before rotating.
            if (flashButton != null)
                flashButton.setRotation(value);
            if (homeButton != null)
                homeButton.setRotation(value);
            if (dismissPreviewButton != null)
                dismissPreviewButton.setRotation(value);
            moreButton.setRotation(value);
            if (previewRatioButton != null)
                previewRatioButton.setRotation(value);
            switchCameraButton.setRotation(value);
            galleryButtonRegion.setRotation(value);
            beautyButton.setRotation(value);
            stickerButton.setRotation(value);
            filterButton.setRotation(value);

            if (null != timerMenuButton)
                timerMenuButton.setRotation(value);
            if (null != vignetteMenuButton)
                vignetteMenuButton.setRotation(value);
            if (null != touchMenuButton)
                touchMenuButton.setRotation(value);
            if (null != gridMenuButton)
                gridMenuButton.setRotation(value);
            if (null != blurMenuButton)
                blurMenuButton.setRotation(value);

            if (null != ratioMenuButton)
                ratioMenuButton.setRotation(value);
            if (null != flashMenuButton)
                flashMenuButton.setRotation(value);

        });
        rotateAnimator.start();
    }


    /**
     * Slides the photo/video label row so the label for the current cameraMode moves to the
     * centre. It then rebuilds the labels' layout rules so the new position stays after the
     * animation.
     */
    private void animateModeSwitch() {

        int[] videoRules = ((RelativeLayout.LayoutParams) videoModeText.getLayoutParams()).getRules();
        int[] photoRules = ((RelativeLayout.LayoutParams) photoModeText.getLayoutParams()).getRules();

        // Nothing moves when the label for the current mode already has the CENTER_IN_PARENT rule.
        if ((cameraMode == 1 && videoRules[RelativeLayout.CENTER_IN_PARENT] != 0)
                || (cameraMode == 0 && photoRules[RelativeLayout.CENTER_IN_PARENT] != 0)) {
            return;
        }

        float xOffset = 0;
        // The offset is the gap between the two labels. When switching to video with photo centred
        // and video to its right, videoX > photoX, so the negative offset slides the row left
        // until video sits where photo was.
        if (cameraMode == 1) {
            xOffset = photoModeText.getX() - videoModeText.getX();
        } else {
            xOffset = videoModeText.getX() - photoModeText.getX();
        }


        TranslateAnimation translateAnimation = new TranslateAnimation(0, xOffset, 0, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new LinearInterpolator());
        // fillAfter keeps the row shifted until onAnimationEnd replaces the translation with real
        // layout rules.
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment may be detached during the 200 ms slide, and getContext() returns
                // null once detached.
                if (!isAdded()) {
                    return;
                }
                modeSwitchLayout.clearAnimation();

                int unColor = 0;
                // Label colours follow the preview background: white selected text over the
                // full-screen preview and black otherwise, each with a matching unselected colour.
                if (cameraModule.getPreviewRatio() == CameraModule.PreviewRatio.Fullscreen) {
                    unColor = getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_normal);
                } else {
                    unColor = getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_white_bg);
                }


                int selectColor = 0;
                if (cameraModule.getPreviewRatio() == CameraModule.PreviewRatio.Fullscreen) {
                    selectColor = 0xffffffff;
                } else {
                    selectColor = 0xff000000;
                }


                // New LayoutParams start with no rules. The selected label gets CENTER_IN_PARENT,
                // and the other label is anchored beside it with camera_mode_button_margin.
                if (cameraMode == 1) {
                    RelativeLayout.LayoutParams videoParams =
                            new RelativeLayout.LayoutParams(videoModeText.getLayoutParams().width, videoModeText.getLayoutParams().height);
                    videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoModeText.setLayoutParams(videoParams);

                    videoModeText.setTextColor(selectColor);

                    RelativeLayout.LayoutParams photoParams =
                            new RelativeLayout.LayoutParams(photoModeText.getLayoutParams().width, photoModeText.getLayoutParams().height);
                    photoParams.addRule(RelativeLayout.LEFT_OF, R.id.tv_video);
                    photoParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.camera_mode_button_margin);
                    photoModeText.setLayoutParams(photoParams);
                    photoModeText.setTextColor(unColor);

                } else if (cameraMode == 0) {
                    RelativeLayout.LayoutParams photoParams =
                            new RelativeLayout.LayoutParams(photoModeText.getLayoutParams().width, photoModeText.getLayoutParams().height);
                    photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    photoModeText.setLayoutParams(photoParams);
                    photoModeText.setTextColor(selectColor);

                    RelativeLayout.LayoutParams videoParams =
                            new RelativeLayout.LayoutParams(videoModeText.getLayoutParams().width, videoModeText.getLayoutParams().height);
                    videoParams.addRule(RelativeLayout.RIGHT_OF, R.id.tv_photo);
                    videoParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.camera_mode_button_margin);
                    videoModeText.setLayoutParams(videoParams);
                    videoModeText.setTextColor(unColor);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        modeSwitchLayout.startAnimation(translateAnimation);
    }

    /**
     * Cancels any countdown, flips cameraMode between 0 and 1, logs the new mode, restarts the
     * preview and then updates the shutter and the labels.
     */
    private void switchMode() {
        cancelTimer();
        if (cameraMode == 0) {
            cameraMode = 1;
            EventLogger.logEvent("camera_switch", "mode", "video");
        } else if (cameraMode == 1) {
            cameraMode = 0;
            EventLogger.logEvent("camera_switch", "mode", "photo");
        }

        cameraModule.restartPreview();
        updateShutterMode();
    }

    // Shutter button modes: 1 = photo, 2 = video ready, 3 = recording
    private void updateShutterMode() {
        // Also animates the label row. Because animateModeSwitch returns early when the right
        // label is already centred, calling this from show() with an unchanged mode moves nothing.
        animateModeSwitch();
        if (cameraMode == 0) {
            shutterButton.setShutterButtonMode(1);
        } else if (cameraMode == 1) {
            shutterButton.setShutterButtonMode(2);
        }
    }


    /**
     * During recording, hides the bars and buttons (the shutter stays) and shows the elapsed-time
     * text. showControls reverses it when the video finishes.
     */
    private void hideControls() {
        effectsBar.setVisibility(View.INVISIBLE);
        galleryButtonRegion.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        if (homeButton != null) {
            homeButton.setVisibility(View.INVISIBLE);
        }
        if (dismissPreviewButton != null) {
            dismissPreviewButton.setVisibility(View.INVISIBLE);
        }
        modeSwitchLayout.setVisibility(View.INVISIBLE);
        if (flashButton != null) {
            flashButton.setVisibility(View.INVISIBLE);
        }
        if (previewRatioButton != null) {
            previewRatioButton.setVisibility(View.INVISIBLE);
        } 
        moreButton.setVisibility(View.INVISIBLE);
        videoTimerText.setVisibility(View.VISIBLE);
    }

    private void showControls() {
        effectsBar.setVisibility(View.VISIBLE);
        galleryButtonRegion.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        if (homeButton != null) {
            homeButton.setVisibility(View.VISIBLE);
        }
        if (dismissPreviewButton != null) {
            dismissPreviewButton.setVisibility(View.VISIBLE);
        }
        modeSwitchLayout.setVisibility(View.VISIBLE);
        if (flashButton != null) {
            flashButton.setVisibility(View.VISIBLE);
        }
        if (previewRatioButton != null) {
            previewRatioButton.setVisibility(View.VISIBLE);
        }
        moreButton.setVisibility(View.VISIBLE);
        videoTimerText.setVisibility(View.INVISIBLE);
    }


    /**
     * Countdown durations with their menu icon and message. The declaration order OFF, ON_3s,
     * ON_10s is the order the timer button cycles through.
     */
    private enum TimerMode {
        OFF(0, R.drawable.ic_timer_off, R.string.timer_off_message),
        ON_3s(3000, R.drawable.ic_timer_3s, R.string.timer_3s_message),
        ON_10s(10000, R.drawable.ic_timer_10s, R.string.timer_10s_message);

        private long durationMs;
        private int iconRes;
        private int labelRes;

        TimerMode(long durationMs, int iconRes, int labelRes) {
            this.durationMs = durationMs;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }

        public long getDurationMs() {
            return durationMs;
        }

        /**
         * Any positive duration counts as timed; only OFF has 0.
         */
        public boolean isTimed() {
            return durationMs > 0;
        }
    }

    /**
     * Runs once per second. remain is the seconds left, rounded up: a 3 s timer shows 3, 2 and 1,
     * then captures when remain reaches 0. A slightly late run with -10 ms left gives ceil(-0.01)
     * = 0, which still captures.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            int remain = (int) Math.ceil((timerEndTime - System.currentTimeMillis()) / 1000.0);
            if (remain <= 0) {
                capture();
                timerCounting = false;
                showCountdown(null);
            } else {
                showCountdown(String.valueOf(remain));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Sets the end time, then runs the first tick directly so the first number appears without
     * waiting a second.
     */
    private void startTimerCountdown() {
        timerCounting = true;
        timerEndTime = System.currentTimeMillis() + timerMode.getDurationMs();
        countdownRunnable.run();
    }

    /**
     * Acts as a reset even when no countdown runs: it removes any pending tick, clears the flags
     * and hides the countdown text. It is called before ratio, camera and mode changes and from
     * hide().
     */
    private void cancelTimer() {
        handler.removeCallbacks(countdownRunnable);
        timerCounting = false;
        timerEndTime = 0;
        showCountdown(null);
    }

    /**
     * Takes the shot for the current mode. In video mode it toggles recording. Starting saves the
     * filter name, starts the elapsed timer, sets shutter mode 3, expands the shutter if a panel
     * began sliding out, and hides the controls. Stopping is handed to the module, whose
     * video-finish listener restores the UI.
     */
    private void capture() {
        if (cameraMode == 1) {
            hideMoreMenu();
            if (!cameraModule.isRecording()) {
                // outputUri is null for ordinary launches; only intent captures set it.
                if (cameraModule.startRecording(outputUri)) {

                    if (cameraModule.getFilter() != null) {
                        CameraSettings.setFilterName(cameraModule.getFilter().getName());
                    }
                    startRecordTimer();
                    shutterButton.setShutterButtonMode(3);
                    if (hideAllFragments()) {
                        expandShutter(null);
                    }
                    hideControls();
                } else {
                    // A failed start leaves the UI in video-ready state and only shows a long
                    // toast.
                    Toast.makeText(getContext(), R.string.video_start_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                cameraModule.stopRecording();
            }

        } else {
            // Photo path: captures a frame, rotates it with processBitmap, logs the active effects
            // and stores the filter name.
            Bitmap picture = cameraModule.captureBitmap(true);
            Bitmap finalBitmap = processBitmap(picture);

            EventLogger.logEvent("camera_photo_taken",
                    "skin", Integer.toString(cameraModule.getSkinLevel()),
                    "facelift", Integer.toString(cameraModule.getFaceLiftLevel()),
                    "enlarge", Integer.toString(cameraModule.getEnlargeLevel()),
                    "filter", cameraModule.getFilter() != null ? cameraModule.getFilter().getName() : "nofilter",
                    "livesticker", cameraModule.getLiveSticker() != null ? cameraModule.getLiveSticker().getName() : "nolivesticker");
            if (cameraModule.getFilter() != null) {
                CameraSettings.setFilterName(cameraModule.getFilter().getName());
            }

            // Lock-screen and intent sessions skip the freeze view. An intent capture writes JPEG
            // bytes to the requested uri, or returns a downsampled bitmap inline under the "data"
            // extra when no uri was given, and then finishes the activity. A lock-screen capture
            // is saved in the background.
            if (fromLockScreen || fromIntentCapture) {
                flashScreen();
                if (fromIntentCapture) {
                    final byte[] bytes = BitmapUtils.toJpegBytes(finalBitmap);
                    if (outputUri != null) {
                        FileUtils.writeBytesToUri(getActivity(), bytes, outputUri);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        Bitmap thumbnail = BitmapUtils.decodeSampledBitmap(bytes, 50 * 1024);
                        getActivity().setResult(Activity.RESULT_OK,
                                new Intent("inline-data").putExtra("data", thumbnail));
                        getActivity().finish();
                    }
                } else {
                    runPostProcessing(finalBitmap);
                }
            } else {
                // Otherwise the unrotated frame is frozen on screen, while frozenBitmap keeps the
                // rotated one for the edit and save buttons.
                showFrozenFrame(new BitmapDrawable(getResources(), picture));
                frozenBitmap = finalBitmap;
            }
        }
    }

    /**
     * Rotates the capture by display rotation minus device rotation. A device at 90° with the
     * screen at 0° rotates by -90. With both at 0, the bitmap goes through toBitmap unrotated.
     */
    private Bitmap processBitmap(Bitmap picture) {
        BitmapUtils.RotatableBitmap rotatableBitmap = new BitmapUtils.RotatableBitmap(picture);
        int imuRotation = orientationHelper.getRotation();
        int displayRotation = DisplayUtils.getRotationDegrees();
        if (imuRotation != 0 || displayRotation != 0) {
            rotatableBitmap.rotate(-imuRotation + displayRotation);
        }
        return rotatableBitmap.toBitmap();
    }

    /**
     * Saves the bitmap with a SaveImageTask on the thread pool. Success logs the effects used.
     * Failure is logged, reported and shown as a toast through the application context, which
     * stays valid after the fragment is gone.
     */
    private void runPostProcessing(Bitmap bitmap) {
        SaveImageTask task = new SaveImageTask(new SaveImageTask.SaveCallback() {
            @Override
            public void onSuccess(String path) {
                logPhotoEffects();
            }

            @Override
            public void onError(Exception e) {
                // Logged and reported so a lost photo leaves a trace, and the user is told.
                Logger.e("save image failed: " + e);
                Crashlytics.logException(e);
                Toast.makeText(AppContext.getContext(), R.string.label_save_failed, Toast.LENGTH_SHORT).show();
            }
        });
        task.setPayload(bitmap);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a black overlay to the preview holder once, then animates its alpha from 0 to 128/255
     * and back: 100 ms up and 100 ms down through one REVERSE repeat. The overlay is visible only
     * while the animation runs.
     */
    private void flashScreen() {
        if (flashOverlay == null) {
            flashOverlay = new View(getContext());
            flashOverlay.setBackgroundColor(Color.BLACK);
            previewHolder.addView(flashOverlay, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(flashOverlay,
                "alpha",
                0f,
                128f / 255f);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.setDuration(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                flashOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                flashOverlay.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Shows or clears the frozen photo. null clears the frozen flag, frozenBitmap and the preview
     * image and hides the layout. A drawable inflates the freeze layout on first use, sizes the
     * image like the camera preview and brings the layout to the front.
     */
    private void showFrozenFrame(Drawable drawable) {
        frozen = drawable != null;
        if (drawable == null) {
            frozenBitmap = null;
            if (freezePreview != null) {
                freezePreview.setBackground(null);
            }
            if (freezeLayout != null) {
                freezeLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            if (freezeLayout == null) {
                freezeLayout = (RelativeLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.camera_freezing, rootLayout, false);
                freezePreview = (ImageView) freezeLayout.findViewById(R.id.photo_preview);
                ImageView button = (ImageView) freezeLayout.findViewById(R.id.back_button);
                button.setOnClickListener(v -> {
                    showFrozenFrame(null);
                    AnalyticsTracker.logEvent(
                            "camera_photo_freeze_cancel");
                });
                button = (ImageView) freezeLayout.findViewById(R.id.edit_image_button);
                button.setOnClickListener(v -> {
                    if (frozenBitmap != null) {
                        // The bitmap reaches the editor through a static field. Request code 1
                        // lets onActivityResult clear the freeze view when editing ends with
                        // RESULT_OK.
                        EditPhotoActivity.pendingBitmap = frozenBitmap;
                        Intent i = new Intent(getActivity(), EditPhotoActivity.class);
                        i.putExtra("intent_extra_edit_photo_from_key", true);
                        startActivityForResult(i, 1);
                        AnalyticsTracker.logEvent(
                                "camera_photo_freeze_edit");
                    }
                });
                button = (ImageView) freezeLayout.findViewById(R.id.save_button);
                button.setOnClickListener(v -> {
                    if (frozenBitmap != null) {
                        AnalyticsTracker.logEvent(
                                "camera_photo_freeze_save");
                        SavePhotoActivity.launch(getActivity(), freezePreview, frozenBitmap, true);
                        // The freeze view is cleared one second after the save screen is launched.
                        handler.postDelayed(() -> showFrozenFrame(null), 1000);
                    }
                });
                rootLayout.addView(freezeLayout);
            }
            freezePreview.setBackground(drawable);
            // The camera preview's layout params give the frozen image the same size and top
            // margin as the preview for the current ratio.
            freezePreview.setLayoutParams(cameraPreview.getLayoutParams());
            freezeLayout.setVisibility(View.VISIBLE);
            freezeLayout.bringToFront();
        }
    }

    /**
     * Builds a '+'-joined list of effects and drops the leading '+'. A sticker plus beauty gives
     * "+livesticker+beauty", which is sent as "livesticker+beauty"; with no effects "no effect" is
     * sent. Sticker and filter also get their own events with their names.
     */
    private void logPhotoEffects() {
        StringBuilder stringBuilder = new StringBuilder();
        if (cameraModule.getLiveSticker() != null) {
            stringBuilder.append("+livesticker");
            AnalyticsTracker.logEvent("camera_photo_taken_livesticker",
                    "livestickerName", cameraModule.getLiveSticker().getName());
        }

        if (cameraModule.getFilter() != null) {
            stringBuilder.append("+filter");
            AnalyticsTracker.logEvent("camera_photo_taken_filter",
                    "lastFilterName", cameraModule.getFilter().getName());
        }

        if (cameraModule.getSkinLevel() != 0) {
            stringBuilder.append("+beauty");
        }

        AnalyticsTracker.logEvent("camera_photo_taken",
                "photoTakenParam",
                stringBuilder.length() == 0 ? "no effect" : stringBuilder.substring(1),
                "install_type",
                AttributionUtils.getInstallSource());
    }

    /**
     * Single entry for the shutter, touch-to-shoot and volume keys. A press during a countdown
     * cancels it, a timed mode starts a countdown, and anything else captures now. While
     * recording, the timer is skipped so a press stops recording at once.
     */
    private void onShutterPressed() {
        if (timerCounting) {
            cancelTimer();
        } else if (timerMode.getDurationMs() > 0 && !cameraModule.isRecording()) {
            startTimerCountdown();
        } else {
            capture();
        }
    }

    /**
     * Refuses while the shutter animates or a video is recording. The filter list is added once to
     * bottom_container, with padding derived from the shrunk shutter's height. Later calls only
     * show it again and scroll to the current filter.
     */
    private void openFilterPanel() {
        if (isShutterAnimating() || cameraModule.isRecording()) {
            return;
        }
        FilterListFragment fragment =
                (FilterListFragment) findFragment(FilterListFragment.class.getName());

        FilterInfo info = cameraModule.getFilter();
        if (fragment == null) {
            fragment = FilterListFragment.newInstance(info != null ? info.getName() : null);
            fragment.setBottomPadding(bottomBarLayout.getShrankShutterButtonOccupyHeight() -
                    getResources().getDimensionPixelSize(R.dimen.filter_recycler_view_padding_vertical));
            fragment.setShowTitle(true);
            // commitAllowingStateLoss lets the transaction run even after the activity saved its
            // state, at the cost of the change being lost if that state is restored.
            getChildFragmentManager().beginTransaction(
            ).add(R.id.bottom_container, fragment,
                    FilterListFragment.class.getName()).commitAllowingStateLoss();
        } else {
            if (fragment.isHidden()) {
                getChildFragmentManager().beginTransaction(
                ).show(fragment).commitAllowingStateLoss();
            }

            if (info != null) {
                fragment.scrollToFilter(info);
            }
        }

        AnalyticsTracker.logEvent("camera_filter_entry");
        bottomBarLayout.setFilterNewMarkShown(false);
        hideBottomControls();
    }

    /**
     * Follows the filter panel's pattern. The beauty levels are read from the module only when the
     * fragment is first created.
     */
    private void openBeautyPanel() {
        if (isShutterAnimating() || cameraModule.isRecording()) {
            return;
        }
        BeautyFragment beautyFragment =
                (BeautyFragment) findFragment(BeautyFragment.class.getName());
        if (beautyFragment == null) {
            beautyFragment = BeautyFragment.newInstance(
                    cameraModule.getEnlargeLevel(),
                    cameraModule.getFaceLiftLevel(),
                    cameraModule.getSkinLevel());
            getChildFragmentManager().beginTransaction(
            ).add(R.id.bottom_container, beautyFragment,
                    BeautyFragment.class.getName()).commitAllowingStateLoss();
        } else if (beautyFragment.isHidden()) {
            getChildFragmentManager().beginTransaction(
            ).show(beautyFragment).commitAllowingStateLoss();
        }
        hideBottomControls();
    }

    /**
     * Follows the same pattern. An existing pager is given the sticker when one is passed, so
     * onItemApplied can open it on a specific sticker.
     */
    private void openStickerPanel(LiveSticker selectedSticker) {
        if (isShutterAnimating() || cameraModule.isRecording()) {
            return;
        }
        LiveStickerPagerFragment pagerFragment =
                (LiveStickerPagerFragment) findFragment(LiveStickerPagerFragment.class.getName());
        if (pagerFragment == null) {
            pagerFragment = LiveStickerPagerFragment.newInstance(selectedSticker);
            getChildFragmentManager().beginTransaction(
            ).add(R.id.bottom_container, pagerFragment,
                    LiveStickerPagerFragment.class.getName()).commitAllowingStateLoss();
        } else {
            if (selectedSticker != null) {
                pagerFragment.setSelectedSticker(selectedSticker);
            }
            if (pagerFragment.isHidden()) {
                getChildFragmentManager().beginTransaction().show(pagerFragment).commitAllowingStateLoss();
            }
        }

        AnalyticsTracker.logEvent("camera_live_sticker_entry");
        bottomBarLayout.setStickerNewMarkShown(false);
        hideBottomControls();
    }

    /**
     * Starts a 200 ms slide-out of the tagged panel and returns true when one started; the
     * fragment is hidden by a transaction at the end of the slide. Nothing happens while the
     * shutter animates, or when the panel is missing, hidden or already animating.
     */
    private boolean hideFragment(final String fragmentName) {
        boolean slideDown = false;
        if (!isShutterAnimating()) {
            final AnimatedFragment fragment = findFragment(fragmentName);
            if (fragment != null && !fragment.isHidden() && !fragment.isAnimating()) {
                Animation animation = SlideAnimations.createSlideOutToBottom(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Skipped if the fragment was detached during the slide, since
                        // getChildFragmentManager() throws on a detached fragment.
                        if (isAdded()) {
                            getChildFragmentManager().beginTransaction(
                            ).hide(fragment).commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                fragment.playAnimation(animation);
                slideDown = true;
            }
        }
        return slideDown;
    }

    private boolean hideAllFragments() {
        boolean somethingHidden;
        // || stops at the first panel that starts sliding, so at most one panel is hidden per
        // call.
        somethingHidden =
                hideFragment(FilterListFragment.class.getName()) ||
                        hideFragment(BeautyFragment.class.getName()) ||
                        hideFragment(LiveStickerPagerFragment.class.getName());
        return somethingHidden;
    }

    /**
     * When a panel slides out, the shutter expands and the bottom controls come back. The return
     * value tells callers the touch or back press was used up.
     */
    private boolean closePanelIfOpen() {
        if (hideAllFragments()) {
            restoreControls();
            return true;
        }

        return false;
    }


    private boolean moreMenuShown;

    /**
     * Fades the menu out and clears moreMenuShown when the fade ends. Returns false when there is
     * no menu, when it is not shown, or when a view animation on it has not ended, so callers
     * treat the event as unused.
     */
    private boolean hideMoreMenu() {
        if (moreMenuLayout == null || !moreMenuShown)
            return false;
        if (moreMenuLayout.getAnimation() != null && !moreMenuLayout.getAnimation().hasEnded())
            return false;

        moreMenuLayout.animate().alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        moreMenuLayout.setVisibility(View.INVISIBLE);
                        moreMenuShown = false;
                    }
                });
        return true;
    }

    /**
     * Each panel is tagged with its class name, so a tag lookup finds the single instance. The
     * cast relies on every tagged panel being an AnimatedFragment.
     */
    private AnimatedFragment findFragment(String tag) {
        return (AnimatedFragment) getChildFragmentManager().findFragmentByTag(tag);
    }

    private CardView galleryCardView;
    private AnimationSet messageAnimation;

    /**
     * Inflates the message view once. Each new message restarts the 2 s hide delay by removing the
     * pending hide first.
     */
    private void showMessage(int message) {
        if (messageView == null) {
            messageView = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.camera_message_view, rootLayout, false);
            rootLayout.addView(messageView);
        }

        messageView.setText(getString(message));
        messageView.setVisibility(View.VISIBLE);
        messageView.removeCallbacks(hideMessageRunnable);
        messageView.postDelayed(hideMessageRunnable, 2000);
    }

    private boolean liveStickerActive;
    private boolean liveStickerSkipped;

    private void showLiveStickerMessage(String message) {
        // The message is hidden whenever the text is null or isVisible() is false.
        if (message == null || !isVisible()) {
            if (liveStickerMessageView != null) {
                liveStickerMessageView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (liveStickerMessageView == null) {
                liveStickerMessageView = (TextView) LayoutInflater.from(getContext()).
                        inflate(R.layout.camera_livesticker_message_view, rootLayout, false);
                rootLayout.addView(liveStickerMessageView);
            }

            liveStickerMessageView.setText(message);
            liveStickerMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text hides the countdown. A new number is shown with the countdown animation;
     * the same number again is ignored, so an extra tick with an unchanged value does not restart
     * the animation.
     */
    private void showCountdown(String countdown) {
        if (TextUtils.isEmpty(countdown)) {
            if (countdownText != null) {
                countdownText.setText(countdown);
                countdownText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (countdownText == null) {
                countdownText = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.camera_message_view, rootLayout, false);
                rootLayout.addView(countdownText);
            }

            if (!countdownText.getText().equals(countdown)) {
                countdownText.setText(countdown);
                countdownText.setVisibility(View.VISIBLE);
                countdownText.startAnimation(countdownAnimation());
            }
        }
    }

    /**
     * Built once and reused: it scales from 1x to 2x around the centre and fades in over 100 ms,
     * then fades out for 100 ms starting at 500 ms. fillAfter keeps the faded end state, so each
     * number is gone before the next tick.
     */
    private AnimationSet countdownAnimation() {
        if (messageAnimation == null) {
            messageAnimation = new AnimationSet(true);

            ScaleAnimation scale =
                    new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(100);

            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(100);

            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(100);
            fadeOut.setStartOffset(500);

            messageAnimation.addAnimation(scale);
            messageAnimation.addAnimation(fadeIn);
            messageAnimation.addAnimation(fadeOut);
            messageAnimation.setFillAfter(true);
        }
        return messageAnimation;
    }

    private Runnable hideMessageRunnable = () -> messageView.setVisibility(View.INVISIBLE);


    /**
     * Runs for each touch before the preview handles it. On ACTION_DOWN it stores the y position
     * for drag detection and passes the down point to the focus view. Any event can close an open
     * panel or the more menu; if either closes, touchAllowed is false and the event is consumed so
     * it neither focuses nor shoots.
     */
    @Override
    public boolean interceptTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownY = event.getY();
            if (focusView != null) {
                focusView.setDownPoint(event);
            }
        }

        // The blur and touch states are read before panels and menus are closed.
        boolean blurOn = blurMenuButton != null && blurMenuButton.isTurnedOn();
        boolean touchShotOn = touchMenuButton != null && touchMenuButton.isTurnedOn();
        boolean panelClosed = closePanelIfOpen();
        boolean menuHidden = hideMoreMenu();
        touchAllowed = !panelClosed && !menuHidden;

        if (blurOn) {
            return false;
        }

        if (!touchAllowed || touchShotOn) {
            // Consumed the touch event that closed the panels or that takes the shot.
            return true;
        }

        // Otherwise the event is taken only when it is a focus drag.
        return cameraModule.isFocusSupported() && handleFocusTouchEvent(event);
    }

    /**
     * Counts only while the focus ring is visible: an ACTION_MOVE that has moved farther
     * vertically than touchSlop from the down point is a focus or exposure drag. With a 24 px
     * slop, a 30 px move counts and a 10 px move does not.
     */
    private boolean handleFocusTouchEvent(MotionEvent event) {
        boolean shouldHandle = false;
        if (focusView != null && focusView.getVisibility() == View.VISIBLE) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getY() - touchDownY) > touchSlop) {
                        shouldHandle = true;
                    }
                    break;
            }
        }
        return shouldHandle;
    }

    /**
     * Fires the shutter on ACTION_UP when touch-to-shoot is on, unless this gesture closed a panel
     * or menu, as recorded in touchAllowed by interceptTouch. Returns true for every event.
     */
    @Override
    public boolean handleTouch(MotionEvent event) {
        if (touchMenuButton != null && touchMenuButton.isTurnedOn() &&
                event.getActionMasked() == MotionEvent.ACTION_UP && touchAllowed) {
            onShutterPressed();
        }

        if (focusView != null && focusView.getVisibility() == View.VISIBLE) {
            focusView.handleTouch(event);
        }

        return true;
    }

    /**
     * Resizes the preview, grid and blur overlay for the ratio, moves the shutter to the preview's
     * bottom, and recolours icons and labels the preview overlaps. Sizes come from the display
     * size. On a 1080x1920 display, 4:3 gives 1080x1440 at top 0, 1:1 gives 1080x1080 below an
     * action-bar-height margin, and full screen gives 1080x1920.
     */
    private void applyPreviewRatio(CameraModule.PreviewRatio ratio) {
        int height = 0, width = 0, topMarginCameraPreview = 0;
        boolean isLightMode = false;
        Resources resource = AppContext.getInstance().getResources();

        RelativeLayout.LayoutParams cpLayoutParams = (RelativeLayout.LayoutParams)
                cameraPreview.getLayoutParams();
        Point disPoint = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(disPoint);
        int screenWidth = disPoint.x;
        int screenHeight = disPoint.y;
        switch (ratio) {
            case Fullscreen:
                height = Math.max(screenWidth, screenHeight);
                width = Math.min(screenWidth, screenHeight);
                cpLayoutParams.topMargin = 0;
                topMarginCameraPreview = 0;
                isLightMode = false;
                break;

            case Ratio4_3:
                width = Math.min(screenWidth, screenHeight);
                cpLayoutParams.topMargin = 0;
                height = (int) (4.0f / 3.0f * width);
                topMarginCameraPreview = 0;
                isLightMode = false;
                break;

            case Ratio1_1:
                height = Math.min(screenWidth, screenHeight);
                width = height;

                // The 1:1 preview is pushed down by the theme's actionBarSize, with a fallback
                // dimension when that attribute does not resolve or is not positive.
                TypedValue typedValue = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue,
                        true)) {
                    topMarginCameraPreview = TypedValue.complexToDimensionPixelSize(
                            typedValue.data,
                            getResources().getDisplayMetrics());
                }

                if (topMarginCameraPreview <= 0)
                    topMarginCameraPreview = (int) AppContext.getInstance().getResources()
                            .getDimension(R.dimen.camera_preview_margin_top_when_ratio_1_1);

                cpLayoutParams.topMargin = topMarginCameraPreview;
                isLightMode = true;
                break;
        }

        setIconsLightMode(isLightMode);

        cpLayoutParams.height = height;
        cpLayoutParams.width = width;
        // Full screen uses MATCH_PARENT for the layout height, but the computed long side still
        // feeds shutterTop below.
        if (ratio == CameraModule.PreviewRatio.Fullscreen)
            cpLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        cameraPreview.setLayoutParams(cpLayoutParams);

        // The grid and blur overlay take the preview's layout params so they cover the same area.
        if (null != gridPreview) {
            gridPreview.setLayoutParams(cpLayoutParams);
        }

        if (null != blurCoverView) {
            blurCoverView.setLayoutParams(cpLayoutParams);
        }

        // Bottom of the preview in pixels: 1440 for 4:3 on a 1080-wide screen, or 1080 plus the
        // top margin for 1:1.
        int shutterTop = height + topMarginCameraPreview;
        bottomBarLayout.onShutterPositionChanged(shutterTop);

        // Views overlapped by the preview edge get a different look
        int galleryBottomY = DisplayUtils.getViewScreenY(galleryButtonRegion)
                + galleryButtonRegion.getHeight();
        int bound = DisplayUtils.getViewScreenY(galleryButtonRegion);
        // The preview overlaps the gallery button when the preview's top is above the button's
        // bottom and its bottom is at or below the button's top. In that case the card gets
        // padding and corner-overlap prevention.
        if (topMarginCameraPreview < galleryBottomY && shutterTop >= bound) {
            int paddingv = resource.getDimensionPixelSize(R.dimen.gallery_entry_cardview_content_padding);
            galleryCardView.setContentPadding(paddingv, paddingv, paddingv, paddingv);
            galleryCardView.setPreventCornerOverlap(true);
        } else {
            galleryCardView.setContentPadding(0, 0, 0, 0);
            galleryCardView.setPreventCornerOverlap(false);
        }

        int cameraSwitchBottomY = DisplayUtils.getViewScreenY(switchCameraButton)
                + switchCameraButton.getHeight();
        bound = DisplayUtils.getViewScreenY(switchCameraButton);
        if (topMarginCameraPreview < cameraSwitchBottomY && shutterTop >= bound) {
            switchCameraButton.showOnImage();
        } else {
            switchCameraButton.showOffImage();
        }

        bound = DisplayUtils.getViewScreenY(modeSwitchLayout) + modeSwitchLayout.getHeight();
        // When the preview ends above the label row's bottom, the labels sit on the light
        // background and get black and grey text; otherwise they get white and the normal
        // unselected colour.
        if (shutterTop < bound) {
            if (cameraMode == 0) {
                photoModeText.setTextColor(0xff000000);
                videoModeText.setTextColor(getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_white_bg));
            } else {
                photoModeText.setTextColor(getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_white_bg));
                videoModeText.setTextColor(0xff000000);
            }
        } else {
            if (cameraMode == 0) {
                photoModeText.setTextColor(0xffffffff);
                videoModeText.setTextColor(getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_normal));
            } else {
                photoModeText.setTextColor(getContext().getResources().getColor(R.color.camera_mode_button_unselected_color_normal));
                videoModeText.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * Light mode, used for 1:1, shows the off image of the top icons and black timer text;
     * otherwise it shows the on images and white text.
     */
    private void setIconsLightMode(boolean isLightMode) {
        if (isLightMode) {
            if (null != homeButton)
                homeButton.showOffImage();
            if (null != dismissPreviewButton)
                dismissPreviewButton.showOffImage();
            if (null != flashButton)
                flashButton.showOffImage();
            moreButton.showOffImage();
            if (null != previewRatioButton)
                previewRatioButton.showOffImage();

            videoTimerText.setTextColor(0xff000000);
        } else {
            if (null != homeButton)
                homeButton.showOnImage();
            if (null != dismissPreviewButton)
                dismissPreviewButton.showOnImage();
            if (null != flashButton)
                flashButton.showOnImage();
            moreButton.showOnImage();
            if (null != previewRatioButton)
                previewRatioButton.showOnImage();

            videoTimerText.setTextColor(0xffffffff);
        }
    }

    /**
     * True when the view's top on screen is below the middle of the screen. On a 1920 px tall
     * screen, a view at y 1700 counts and one at y 100 does not.
     */
    private boolean isOverHalfScreen(View view) {
        int halfScreenHeight = DisplayUtils.screenHeight / 2;
        int yLoc = DisplayUtils.getViewScreenY(view);
        return yLoc > halfScreenHeight;
    }

    /**
     * Shrinks the shutter and clears the bottom bar while a panel is open. The gallery and
     * camera-switch buttons are hidden only when they are in the lower half of the screen.
     */
    private void hideBottomControls() {
        shrinkShutter(null);
        effectsBar.setVisibility(View.INVISIBLE);
        if (isOverHalfScreen(galleryButtonRegion)) {
            galleryButtonRegion.setVisibility(View.INVISIBLE);
        }
        if (isOverHalfScreen(switchCameraButton)) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }
        modeSwitchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Scales the shutter to 0.7 and moves it down by shutterBottomMargin over 200 ms, tinted with
     * the primary colour. shutterAnimator is kept so isShutterAnimating can block panels and back
     * presses until the animation ends.
     */
    private void shrinkShutter(AnimatorListenerAdapter listener) {
        shutterAnimator = new AnimatorSet();
        shutterButton.setTemporaryCircleColor(AppContext.getInstance().getResources().getColor(R.color.colorPrimary));
        ObjectAnimator scaleXAnimator =
                ObjectAnimator.ofFloat(shutterButton, "scaleX", 1.0f, 0.7f);
        scaleXAnimator.setDuration(200);
        ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(shutterButton, "scaleY", 1.0f, 0.7f);
        scaleYAnimator.setDuration(200);
        ObjectAnimator translationAnimator =
                ObjectAnimator.ofFloat(shutterButton, "translationY", 0,
                        CameraBottomBarLayout.shutterBottomMargin);
        translationAnimator.setDuration(200);
        shutterAnimator.setInterpolator(new DecelerateInterpolator());
        shutterAnimator
                .playTogether(scaleXAnimator, scaleYAnimator, translationAnimator);
        if (listener != null) {
            shutterAnimator.addListener(listener);
        }
        shutterAnimator.start();
    }

    /**
     * Expands the shutter, and only when that animation ends brings back what hideBottomControls
     * hid, using the same half-screen test.
     */
    private void restoreControls() {
        expandShutter(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                effectsBar.setVisibility(View.VISIBLE);
                if (isOverHalfScreen(galleryButtonRegion)) {
                    galleryButtonRegion.setVisibility(View.VISIBLE);
                }
                if (isOverHalfScreen(switchCameraButton)) {
                    switchCameraButton.setVisibility(View.VISIBLE);
                }
                modeSwitchLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverse of shrinkShutter: scales from 0.7 to 1.0, moves back to translation 0 and restores
     * the normal circle colour.
     */
    private void expandShutter(AnimatorListenerAdapter listener) {
        shutterAnimator = new AnimatorSet();
        shutterButton.resetCircleColor();
        ObjectAnimator scaleXAnimator =
                ObjectAnimator.ofFloat(shutterButton, "scaleX", 0.7f, 1.0f);
        scaleXAnimator.setDuration(200);
        ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(shutterButton, "scaleY", 0.7f, 1.0f);
        scaleYAnimator.setDuration(200);
        ObjectAnimator translationAnimator =
                ObjectAnimator.ofFloat(shutterButton, "translationY",
                        CameraBottomBarLayout.shutterBottomMargin, 0);
        translationAnimator.setDuration(200);
        shutterAnimator.setInterpolator(new DecelerateInterpolator());
        shutterAnimator
                .playTogether(scaleXAnimator, scaleYAnimator, translationAnimator);
        if (listener != null) {
            shutterAnimator.addListener(listener);
        }
        shutterAnimator.start();
    }

    private boolean isShutterAnimating() {
        return shutterAnimator != null && shutterAnimator.isRunning();
    }

    /**
     * Opens the store on its filter tab with entry_from set to 0.
     */
    private void openStore() {
        Intent i = new Intent(getActivity(), StoreActivity.class);
        i.putExtra("intent_key_default_tab", "tab_filter");
        i.putExtra("entry_from",
                0);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates and binds the layout, creates the camera module and its listeners, then reads the
     * launching intent to set the mode and session flags. bindViews must come before any button is
     * used, and cameraModule must exist before applyOrientation and onItemApplied use it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater
                .inflate(R.layout.activity_camera, parent, false);
        bindViews();
        // Stays disabled until the camera reports it is ready. Only onCameraReady enables it again,
        // and it is disabled again on every camera switch.
        switchCameraButton.setEnabled(false);


        orientationHelper = new OrientationHelper(getActivity());
        orientationHelper.setOrientationListener(orientationListener);

        // Each view creation builds a new manager and module tied to this preview.
        CameraManager cameraManager = new CameraManager();
        cameraModule = new CameraModule(cameraManager, cameraPreview);
        cameraModule.setCameraReadyListener(this);
        cameraModule.setCameraErrorListener(this);
        // Runs when a recording ends, whether it was stopped by the shutter or by the camera
        // module. It restores the video-ready shutter and the controls hidden in capture. For an
        // intent video request it also returns the video's uri and finishes the activity.
        cameraModule.setVideoFinishListener(video -> {

            // Filter type 100 stands for no filter
            boolean hasFilter = cameraModule.getFilter() != null && cameraModule.getFilter().getType() != 100;
            String filterName = "none";
            if (hasFilter)
                filterName = cameraModule.getFilter().getName();
            String liveStickerName = "none";
            if (cameraModule.getLiveSticker() != null)
                liveStickerName = cameraModule.getLiveSticker().getName();
            // The type is none, both, filter or liveSticker; a filter whose type is not 100 with
            // no sticker logs "filter". The time is read from the timer text before
            // resetRecordTimer clears it.
            AnalyticsTracker.logEvent("video_finish",
                    "type",
                    !hasFilter && cameraModule.getLiveSticker() == null ? "none" :
                            (hasFilter && cameraModule.getLiveSticker() != null ? "both" :
                                    hasFilter ? "filter" : "liveSticker"),
                    "filter_name", filterName,
                    "liveSticker_name", liveStickerName,
                    "time", (String) videoTimerText.getText());

            // Returns to the video-ready shutter and the full controls for the next recording.
            resetRecordTimer();
            shutterButton.setShutterButtonMode(2);
            showControls();
            // For an intent video capture, the result carries the video's uri when there is one,
            // and the activity finishes either way.
            if (fromIntentCapture) {
                if (video != null) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().setData(video));
                }
                getActivity().finish();
            }
        });

        cameraMode = 0;

        boolean chooseDefaultCamera = false;

        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        // Logs the action, or "None" when the intent has none.
        AnalyticsTracker.logEvent("CameraActivityOnCreate", "Action", action != null ? action : "None");

        // Applies the current orientation once up front, so the icons and module rotation are set
        // before the first sensor update.
        applyOrientation(orientationHelper.getOrientation());
        chooseDefaultCamera = intent.getBooleanExtra("intent_extra_choose_default_camera", false);
        // isKeyguardLocked tells whether the lock screen is showing now. Without a KeyguardManager
        // the phone counts as unlocked.
        KeyguardManager mKeyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean phoneLocked = false;
        if (mKeyguardManager != null) {
            phoneLocked = mKeyguardManager.isKeyguardLocked();
        }

        // Each recognised action picks photo or video mode. Secure and locker actions mark a
        // lock-screen session, and the gallery is locked only when the device is secure and
        // currently locked. An unknown or missing action keeps photo mode with no flags.
        if (TextUtils.equals(action, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) {
            cameraMode = 0;

        } else if (TextUtils.equals(action, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)) {
            cameraMode = 0;
            // With the choose-default-camera extra set, the secure still-image action does not
            // start a lock-screen session.
            if (!chooseDefaultCamera) {
                fromLockScreen = true;
                galleryLocked = LockerUtils.isDeviceSecure(getContext()) && phoneLocked;
            }

        } else if (TextUtils.equals(action, MediaStore.INTENT_ACTION_VIDEO_CAMERA)) {
            cameraMode = 1;

        } else if (TextUtils.equals(action, MediaStore.ACTION_IMAGE_CAPTURE)) {
            cameraMode = 0;
            fromIntentCapture = true;

        } else if (TextUtils.equals(action, MediaStore.ACTION_IMAGE_CAPTURE_SECURE)) {
            cameraMode = 0;
            fromLockScreen = true;
            fromIntentCapture = true;

        } else if (TextUtils.equals(action, MediaStore.ACTION_VIDEO_CAPTURE)) {
            cameraMode = 1;
            fromIntentCapture = true;

        } else if (TextUtils.equals(action, "com.lantavel.colorcam.locker")) {
            cameraMode = 0;
            AnalyticsTracker.logEvent("camera_opened",
                    "entry", "locker_camera_entry");
            fromLockScreen = true;
            galleryLocked = LockerUtils.isDeviceSecure(getContext()) && phoneLocked;
        }
        Logger.d("onCreateView action: " + action + " isFromLockScreen: " +
                fromLockScreen + " isGalleryLock: " + galleryLocked);

        if (fromIntentCapture) {
            // Intent captures hide the gallery entry and take the output uri from EXTRA_OUTPUT
            // first.
            galleryButtonRegion.setVisibility(View.INVISIBLE);
            outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Without EXTRA_OUTPUT, the last non-null URI in the intent's ClipData is used
            // instead. When there is none, outputUri stays null: a photo is returned inline and a
            // video in the camera album by its file's uri.
            if (outputUri == null) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    Uri uri = null;
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri itemUri = item.getUri();
                        if (itemUri != null) {
                            uri = itemUri;
                        }
                    }
                    if (uri != null) {
                        outputUri = uri;
                    }
                }
            }
        }

        // Lock-screen sessions show over the keyguard and listen for screen-off and unlock.
        // onDestroy unregisters the receiver only while fromLockScreen is still true.
        if (fromLockScreen) {
            //在锁屏页之上显示
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            getActivity().registerReceiver(screenReceiver, intentFilter);
            IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_USER_PRESENT);
            getActivity().registerReceiver(screenReceiver, intentFilter2);
        }

        // A notification item is applied at once, and then the default-camera check in show() is
        // skipped.
        Parcelable notificationItem = intent.getParcelableExtra("intent_extra_notification_item");
        if (notificationItem != null) {
            onItemApplied(notificationItem);
        } else {
            pendingDefaultCameraCheck = true;
        }
        NotificationCenter.addObserver("notification_new_mark_clicked", newMarkListener);
        return rootLayout;
    }

    /**
     * Session flags set from the launching intent in onCreateView. An unlock clears fromLockScreen
     * and galleryLocked.
     */
    private boolean fromLockScreen;
    private boolean galleryLocked;
    private boolean fromIntentCapture;
    /**
     * Where an intent capture writes its result. It is null for ordinary launches and for intents
     * that give no output uri.
     */
    private Uri outputUri;
    //锁屏幕页面广播监听器
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()  {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off ends a lock-screen session by finishing the activity.
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                getActivity().finish();
            } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                // Unlocking opens the gallery and unregisters the receiver. fromLockScreen becomes
                // false, so onDestroy does not unregister a second time.
                galleryLocked = false;
                fromLockScreen = false;
                refreshGalleryButton();
                //解除广播监听
                getActivity().unregisterReceiver(screenReceiver);
            } else {
                Logger.e("wrong action.");
            }
        }
    };

    /**
     * Keeps the home button's new mark up to date when a new mark is clicked elsewhere.
     */
    private NotificationObserver newMarkListener = new NotificationObserver() {
        @Override
        public void onReceive(String eventName, DataBundle params) {
            if ("notification_new_mark_clicked".equals(eventName) && null != homeButton) {
                homeButton.setShowNewMark(
                        NewMarkManager.getInstance().hasNewMark("MENU_HOME"));
            }
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshGalleryButton();
        MediaController.getInstance().addListener(this);
    }

    /**
     * Called when this page becomes visible. It resumes the camera, syncs the shutter and labels,
     * reattaches face detection if an effect needs it, runs the one-time alert check and starts
     * orientation tracking.
     */
    @Override
    public void show() {
        super.show();

        cameraModule.resume();
        updateShutterMode();

        if (liveStickerActive) {
            cameraModule.setFaceDetectedCallback(this);
        }

        boolean needShowSetDefaultTip = false;
        if (pendingDefaultCameraCheck) {
            Intent intent = getActivity().getIntent();
            // The alert check is skipped when the app was opened from a camera intent or the
            // locker. Otherwise openAlertByPriority gets a random value from 0 to 2, and the
            // default-camera tip is considered only when it returns false.
            if (!AlertPriorityUtils.isOpenedFromCamera(intent)
                    && !TextUtils.equals("com.lantavel.colorcam.locker", intent.getAction())) {
                if (!AlertPriorityUtils.openAlertByPriority(getActivity(), random.nextInt(3))) {
                    needShowSetDefaultTip = DefaultCameraHelper.maybeShowSetDefaultTip();
                }
            }
            pendingDefaultCameraCheck = false;
        }

        orientationHelper.enable();
    }

    /**
     * Reverse of show(). It closes the menu, detaches face detection and cancels the countdown
     * before pausing the camera, so no pending tick captures on a paused camera.
     */
    @Override
    public void hide() {
        super.hide();
        hideMoreMenu();
        cameraModule.setFaceDetectedCallback(null);
        cancelTimer();
        cameraModule.pause();
        orientationHelper.disable();
    }

    /**
     * Removes the new-mark observer, and the screen receiver when a lock-screen session is still
     * active.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.removeObserver("notification_new_mark_clicked", newMarkListener);

        if (fromLockScreen) {
            getActivity().unregisterReceiver(screenReceiver);
        }

    }

    /**
     * Drops the media listener and the camera ready and error listeners, so they no longer call
     * into this fragment after its views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MediaController.getInstance().removeListener(this);
        cameraModule.setCameraReadyListener(null);
        cameraModule.setCameraErrorListener(null);
    }

    /**
     * Request code 1 is the editor started from the freeze view. A successful edit clears the
     * frozen frame; any other result keeps it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                showFrozenFrame(null);
            }
        }
    }

    /**
     * In photo mode the volume keys act as a shutter unless a photo is frozen or a countdown runs.
     * They are consumed in every mode, so they never reach volume handling here; other keys are
     * left unhandled.
     */
    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (cameraMode == 0 && !frozen && !timerCounting) {
                    onShutterPressed();
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Back unwinds one layer at a time: countdown, frozen photo, open panel, more menu, and
     * finally navigation to page 0. While the shutter animates, back does nothing unless a
     * countdown runs.
     */
    @Override
    public void onBackPressed() {
        if (timerCounting) {
            cancelTimer();
        } else if (!isShutterAnimating()) {
            if (frozen) {
                showFrozenFrame(null);
                AnalyticsTracker.logEvent("camera_photo_freeze_cancel");
            } else if (!closePanelIfOpen() && !hideMoreMenu()) {
                ((MainActivity) getActivity()).navigateToPage(0,
                        "camera_back");
            }
        }
    }

    private CameraModule cameraModule;
    private View beautyButton;
    private View stickerButton;
    private CameraBottomBarLayout bottomBarLayout;

    private TextView photoModeText;
    private TextView videoModeText;
    private ImageView galleryButton;
    private View galleryButtonRegion;
    private View filterButton;
    private ShutterButton shutterButton;
    private CameraImageButton videoShutterButton;
    private CameraMenuBtnBaseView touchMenuButton;
    private CameraMenuBtnBaseView ratioMenuButton;
    private CameraMenuBtnBaseView flashMenuButton;

    private View effectsBar;

    @Override
    public void onAlbumsChanged(List<String> changedAlbumIds) {
        // A null list means any album may have changed, so the button refreshes. Otherwise only a
        // change to the camera album refreshes it.
        if (changedAlbumIds == null ||
                changedAlbumIds.contains(MediaController.getInstance().getCameraAlbumId())) {
            // Update gallery button when there are changes to the camera album.
            refreshGalleryButton();
        }
    }

    /**
     * Applies the sticker, turns face detection on and resets liveStickerSkipped, so the gesture
     * hint in onFaceDetected can show once for this sticker.
     */
    @Override
    public void onLiveStickerChosen(LiveSticker liveSticker) {
        AnalyticsTracker.logEvent("livesticker_apply", "name", liveSticker.getName());
        cameraModule.applyLiveSticker(liveSticker);
        cameraModule.setFaceDetectedCallback(this);
        liveStickerActive = true;
        liveStickerSkipped = false;
    }

    /**
     * Removes the live sticker. Face detection stays on only while face lift or eye enlarge still
     * need it, and the gesture hint is suppressed.
     */
    @Override
    public void onApply() {
        cameraModule.applyLiveSticker(null);
        refreshEffectState();
        liveStickerSkipped = true;
    }

    /**
     * The beauty index callbacks map to module levels: selected sets enlarge, changed sets face
     * lift and removed sets skin. A toast warns while a live sticker is applied, but the level is
     * still set.
     */
    @Override
    public void onIndexSelected(int index) {
        if (cameraModule.getLiveSticker() != null) {
            Toast.makeText(getContext(), R.string.beauty_not_apply_alert, Toast.LENGTH_SHORT).show();
        }
        cameraModule.setEnlargeLevel(index);
        refreshEffectState();
    }

    /**
     * Face detection is needed when face lift, eye enlarge (both read from CameraSettings) or a
     * live sticker is active. When none is, the callback is removed and the sticker message is
     * hidden.
     */
    private void refreshEffectState() {
        int faceLift = CameraSettings.getFaceLiftLevel();
        int eye = CameraSettings.getEyeEnlargeLevel();
        LiveSticker liveSticker = cameraModule.getLiveSticker();

        if (faceLift == 0 && eye == 0 && liveSticker == null) {
            cameraModule.setFaceDetectedCallback(null);
            liveStickerActive = false;
            showLiveStickerMessage(null);
        } else {
            cameraModule.setFaceDetectedCallback(this);
            liveStickerActive = true;
        }
    }

    @Override
    public void onIndexChanged(int index) {

        if (cameraModule.getLiveSticker() != null) {
            Toast.makeText(getContext(), R.string.beauty_not_apply_alert, Toast.LENGTH_SHORT).show();
        }
        cameraModule.setFaceLiftLevel(index);
        refreshEffectState();
    }

    @Override
    public void onIndexRemoved(int index) {
        if (cameraModule.getLiveSticker() != null) {
            Toast.makeText(getContext(), R.string.beauty_not_apply_alert, Toast.LENGTH_SHORT).show();
        }
        // The skin level does not go through refreshEffectState, so it never turns face detection
        // on or off.
        cameraModule.setSkinLevel(index);
    }

    @Override
    public void onFilterSelected(FilterInfo filter, boolean isStoreIcon) {
        // The store tile in the filter list opens the store instead of applying a filter.
        if (isStoreIcon) {
            openStore();
        } else {
            cameraModule.applyFilter(filter);
        }
    }


    /**
     * True while a gesture hint is on screen. It holds back other face messages until the 3 s
     * timeout clears it.
     */
    private boolean faceHintShowing;

    /**
     * With no face, shows the cannot-detect message while an effect is active and the page is
     * visible. A face with no detected gesture, or after the hint was used, clears the message
     * unless a hint is showing. Otherwise the first detected gesture shows a hint, checking mouth,
     * then eyebrow, then blink, and clears it 3 s later.
     */
    @Override
    public void onFaceDetected(boolean hasFace) {
        if (!hasFace) {
            if (!faceHintShowing && liveStickerActive && isVisible()) {
                showLiveStickerMessage(getString(R.string.unable_detect_face));
            }
        } else if (!(cameraModule.isBlinkDetected() || cameraModule.isMouthOpenDetected() ||
                cameraModule.isEyebrowRaiseDetected()) || liveStickerSkipped || faceHintShowing) {
            if (!faceHintShowing) {
                showLiveStickerMessage(null);
            }
        } else {
            faceHintShowing = true;
            // Marks the hint as used, so later gestures do not show it again until a new sticker
            // is chosen.
            liveStickerSkipped = true;
            if (isVisible()) {
                showLiveStickerMessage(cameraModule.isMouthOpenDetected() ?
                        getString(R.string.live_sticker_open_mouth)
                        : cameraModule.isEyebrowRaiseDetected() ?
                        getString(R.string.live_sticker_raise_eyebrow)
                        : cameraModule.isBlinkDetected() ?
                        getString(R.string.live_sticker_blink_eye)
                        : getString(R.string.live_sticker_enjoy));
            }
            handler.postDelayed(() -> {
                showLiveStickerMessage(null);
                faceHintShowing = false;
            }, 3000);
        }
    }

    /**
     * When the module reports ready, binds it to the preview, refreshes the flash state,
     * re-enables camera switching and lays out the preview for the module's current ratio.
     */
    @Override
    public void onCameraReady() {
        cameraPreview.setCameraModule(cameraModule);
        updateFlashUi();
        switchCameraButton.setEnabled(true);
        applyPreviewRatio(cameraModule.getPreviewRatio());
    }

    /**
     * Shows a dialog that cannot be cancelled and whose OK finishes the activity. Skipped when the
     * fragment is no longer attached.
     */
    @Override
    public void onCameraError() {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setMessage(R.string.camera_failure_message);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish());
            builder.create().show();
        }
    }

    /**
     * Places the focus ring at the tap. x is a fraction of the preview width; y is a fraction of
     * its height plus the preview's top. For example, 0.5, 0.5 on a 1080x1440 preview at y 0 gives
     * 540, 720.
     */
    @Override
    public void showFocusAt(float xPercent, float yPercent) {
        int rx, ry;
        rx = (int) (cameraPreview.getWidth() * xPercent);
        ry = (int) (cameraPreview.getHeight() * yPercent + cameraPreview.getY());
        if (focusView == null) {
            focusView = new FocusExposureView(getContext());
            // Dragging the exposure bar applies the compensation and restarts the 2 s hide delay.
            focusView.setProgressListener(progress -> {
                cameraModule.setExposureCompensation(progress, true);
                focusView.clearProgressTint();
                handler.removeCallbacks(hideFocusRunnable);
                handler.postDelayed(hideFocusRunnable, 2000);
            });
            rootLayout.addView(focusView);
        }

        focusView.removeSeekBar();
        // The exposure bar is placed on one side or the other depending on whether the tap is
        // right of centre.
        focusView.setBarPos(xPercent > 0.5);

        handler.removeCallbacks(hideFocusRunnable);
        int w = getResources().getDimensionPixelSize(R.dimen.camera_focus_size) +
                getResources().getDimensionPixelSize(R.dimen.camera_expos_bar_width) * 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
        // Margins of rx - w/2 and ry - w/2 centre the square view, sized to the focus ring plus
        // two bar widths, on the tap point.
        int offset = w / 2;
        params.setMargins(rx - offset, ry - offset, -offset, -offset);
        focusView.setLayoutParams(params);
        focusView.setVisibility(View.VISIBLE);

        // Scales down from 1.5x while fading in over 200 ms, then blinks between alpha 0.8 and 0.2
        // every 50 ms until hideFocusView cancels it.
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale =
                new ScaleAnimation(1.5f, 1, 1.5f, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        scale.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(scale);

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        set.addAnimation(fadeIn);

        AlphaAnimation blink = new AlphaAnimation(0.8f, 0.2f);
        blink.setDuration(50);
        blink.setRepeatCount(Animation.INFINITE);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setStartOffset(200);
        set.addAnimation(blink);
        focusView.startAnimation(set);
    }

    /**
     * Stops the blink, hides the ring now or after 2 s, resets its seek bar and applies the bar's
     * progress as exposure compensation with the flag false.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void hideFocusView(boolean immediately) {
        if (focusView != null) {
            if (focusView.getAnimation() != null) {
                focusView.getAnimation().cancel();
            }
            focusView.clearAnimation();
            handler.removeCallbacks(hideFocusRunnable);
            if (!immediately) {
                handler.postDelayed(hideFocusRunnable, 2000);
            } else {
                focusView.setVisibility(View.INVISIBLE);
            }
            focusView.initSeekBar();
            cameraModule.setExposureCompensation(focusView.getProgress(), false);
        }
    }

    /**
     * Removes the blur filter group while the user drags the blur shape.
     */
    @Override
    public void applyBlurGestureStarted() {
        cameraModule.applyFilterGroup(null);
    }


    /**
     * After the gesture, builds the blur from the overlay's shape over the preview's measured
     * size: mode 2 gives a linear tilt-shift group, mode 1 a radial one, and mode 0 no group.
     */
    @Override
    public void applyBlurGestureFinished() {
        RectF rectF = new RectF(0, 0, cameraPreview.getMeasuredWidth(),
                cameraPreview.getMeasuredHeight());

        if (blurCoverView.getCurrentMode() == 0) {
            cameraModule.applyFilterGroup(null);
        } else if (blurCoverView.getCurrentMode() == 2) {
            FocusTiltShiftGroup filter = new FocusTiltShiftGroup();
            filter.applySettings(blurCoverView.computeLinearParams(rectF));
            cameraModule.applyFilterGroup(filter);
        } else if (blurCoverView.getCurrentMode() == 1) {
            TiltShiftGroup filter = new TiltShiftGroup();
            filter.applySettings(blurCoverView.computeRadialParams(rectF));
            cameraModule.applyFilterGroup(filter);
        }
    }


    //////InoperableView replace objects///////

    private CameraImageButton homeButton;
    private CameraImageButton dismissPreviewButton;
    private CameraImageButton previewRatioButton;

    /**
     * Applies a filter or live sticker passed from a notification item. A sticker that is not yet
     * downloaded is not applied: a download request starts instead, and the sticker panel opens
     * with that sticker selected.
     */
    public void onItemApplied(Object o) {
        if (o instanceof FilterInfo) {
            cameraModule.applyFilter((FilterInfo) o);
            AnalyticsTracker.logEvent("apply_clicked", "filter", ((FilterInfo) o).getName());
        } else if (o instanceof LiveSticker) {
            LiveSticker sticker = (LiveSticker) o;
            if (sticker.isDownloaded()) {
                cameraModule.applyLiveSticker(sticker);
            } else {
                FilterDownloadUtils.requestDownload(
                        getActivity(),
                        FilterDownloadUtils.forLiveSticker(sticker.getName()),
                        null,
                        null,
                        "camera",
                        false);
                openStickerPanel(sticker);
            }
            AnalyticsTracker.logEvent("apply_clicked", "liveSticker", ((LiveSticker) o).getName());
        }
    }

    /**
     * Loads a thumbnail on a background thread. Video items use the MediaStore mini thumbnail and
     * photos use BitmapUtils. The result reaches the listener on the main thread through
     * onPostExecute.
     */
    private static class ThumbnailLoadTask extends AsyncTask<MediaController.MediaItem, Void, Bitmap> {
        private ThumbnailLoadListener listener;

        ThumbnailLoadTask(ThumbnailLoadListener listener) {
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(MediaController.MediaItem... gallery) {
            return loadThumbnail(gallery);
        }

        protected Bitmap loadThumbnail(MediaController.MediaItem... gallery) {
            MediaController.MediaItem photo = gallery[0];
            // extractThumbnail scales and centre-crops the source to exactly 120x120 pixels.
            return ThumbnailUtils.extractThumbnail(
                    photo.video ?
                            MediaStore.Video.Thumbnails.getThumbnail(
                                    AppContext.getInstance().getContentResolver(),
                                    photo.id, MediaStore.Video.Thumbnails.MINI_KIND, null) :
                            BitmapUtils.getThumbnail(
                                    photo), 120, 120);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliver(bitmap);
        }

        protected void deliver(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            listener.onThumbnailLoaded(bitmap);
        }

        public interface ThumbnailLoadListener {
            void onThumbnailLoaded(Bitmap bitmap);
        }
    }

}
