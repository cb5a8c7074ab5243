/*
 * Shows photos full screen in a swipeable pager, either from one album or from the single photo
 * the intent's data URI points at, with actions to share, delete, lock or unlock, edit, set as and
 * view details. onCreate registers with MediaController and NotificationCenter, and initViews
 * builds the adapter. After that, each page selection runs updateCurrentPhoto and then refreshUi,
 * which uses the adapter count, the current item and the loadingPhotos set to enable buttons and
 * show menu items. A native ad page can be inserted just after the current page, and its adapter
 * index is moved back whenever pages before it go away (saving state, delete, move, ad removal).
 * onDestroy unregisters both listeners and logs a bucketed swipe count.
 */
package com.lantavel.colorcam;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tormerio.app.alerts.RateAlert;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.keyboardutils.dialog.ProgressAdDialog;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.keyboardutils.display.ShareHelper;
import com.tormerio.keyboardutils.ads.InterstitialAdHelper;
import com.tormerio.keyboardutils.ads.NativeAdView;
import com.tormerio.keyboardutils.purchase.RemoveAdsManager;
import com.tormerio.keyboardutils.view.FlashFrameLayout;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.adapter.PhotoPagerAdapter;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.album.model.MediaItem;
import com.lantavel.colorcam.dialog.DialogBuilder;
import com.lantavel.colorcam.engine.utils.DrawableUtils;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.SessionState;
import net.vallara.ads.interstitialad.InterstitialAd;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives media-store changes from MediaController and page callbacks from PhotoPagerAdapter (bar
 * toggling, photo load start and end).
 */
public class ScanAlbumActivity extends BaseAppCompatActivity implements View.OnClickListener, MediaController.MediaChangeListener, PhotoPagerAdapter.PagerPhotoListener, PhotoPagerAdapter.PagerDataListener {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private View bottomBarLayout;
    private ImageView shareBtn;
    private ImageView deleteBtn;
    private ImageView lockBtn;
    private ImageView unlockBtn;
    private Button editBtn;
    private View noPicPlaceholder;
    private ViewPager photoViewPager;
    private PhotoPagerAdapter photoAdapter;
    private NativeAdView nativeAdView;

    private InterstitialAd interstitialAd;

    /**
     * Defaults to the camera key, so when the intent has no source extra the menu shows the
     * gallery entry and hides the camera entry.
     */
    private String editSourceKey = "intent_extra_edit_photo_from_camera";
    /**
     * Flipped by each toggleBars call. It decides whether the next animation slides both bars out
     * or back in.
     */
    private boolean barsHidden = false;
    /**
     * Counts page selections, not raw drags. reportSwipeStats reads it in onDestroy.
     */
    private int swipeCount = 0;
    /**
     * Holds the swipe number at which an item with checked set was first selected, and stays 0 if
     * that never happened. Example: reaching such an item on the third selection stores 3.
     */
    private int adsShownCount = 0;

    /**
     * Kept up to date by updateCurrentPhoto, updateButtonsState and the delete confirmation. It is
     * null when the pager has no item at the current position.
     */
    private MediaController.MediaItem currentPhoto;
    /**
     * Created lazily on the first load start, so null and empty both mean nothing is loading.
     */
    private Set<MediaController.MediaItem> loadingPhotos;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A recorded ad position at or before the current page will drop out on reload, so
        // the saved index moves one left. Example: ad at 2, current 5 saves 4.
        int adIndex = photoAdapter.getAdPosition();
        int viewPagerIndex = photoViewPager.getCurrentItem();
        if (adIndex != -1 && viewPagerIndex >= adIndex) {
            --viewPagerIndex;
            outState.putInt("saveViewPagerPosition", viewPagerIndex);
        } else {
            outState.putInt("saveViewPagerPosition", viewPagerIndex);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The default -1 means nothing was saved. This runs after onCreate has already set the
            // pager up, so the restored page replaces the intent's "index" page.
            int position = savedInstanceState.getInt("saveViewPagerPosition", -1);
            if (position != -1) {
                photoViewPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onAlbumsChanged(final List<String> changedAlbums) {
        // 其实这种情况就是发生了move（删除或者挪走了当前正在看的album中的某张图片）
        String currentAlbum = photoAdapter.getCurrentPath();
        // Reloads only when the album being viewed is one of the changed albums.
        if (currentAlbum != null && changedAlbums.contains(currentAlbum)) {
            reloadAdapter();
        } else if (currentAlbum == null && photoAdapter.getCurrentItem() != null) {
            if (!new File(photoAdapter.getCurrentItem().path).exists()) {
                photoAdapter.clearCurrentItem();
                reloadAdapter();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy, so each created instance registers exactly
        // once.
        MediaController.getInstance().addListener(this);

        // Window features must be requested before setContentView, which comes two steps later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan_album);

        // initViews has to run first because it creates photoAdapter, which showAdIfNeeded and
        // refreshUi both read.
        initViews();
        handleIntentExtras(getIntent());
        showAdIfNeeded();

        // The interstitial is built only when the intent asks for one and the session is not yet
        // marked. A successful result marks the session, so later screens in the same session skip
        // it.
        if (getIntent().getBooleanExtra("intent_extra_show_interstitial_ad", false) && !SessionState.getInstance().isSessionHandled()) {
            interstitialAd = InterstitialAdHelper.createAd("Defuse", getString(R.string.downloading_facebook_interstitial_ad_title), getString(R.string.facebook_interstitial_ad_subtitle), new InterstitialAdHelper.OnAdResultListener() {
                @Override
                public void onAdResult(boolean isSuccess) {
                    if (isSuccess) {
                        SessionState.getInstance().markSessionHandled();
                    }
                }
            }, null);
        }

        // Sets the title, the placeholder and the button state for the starting page, because
        // setting the first page in initViews happens before the page listener is added.
        refreshUi();

        // Removed again in onDestroy. It lets a remove-ads purchase made while this screen is open
        // drop the ad page at once.
        NotificationCenter.addObserver("NOTIFICATION_REMOVEADS_PURCHASED", notificationListener);
    }

    @Override
    protected void onPause() {
        // Non-null only when onCreate built an interstitial.
        if (interstitialAd != null) {
            interstitialAd.pause();
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_album_actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Compares against the literal key, so only the camera source hides the camera entry and
        // shows the gallery entry.
        boolean isEditPhotoFromCamera = "intent_extra_edit_photo_from_camera".equals(editSourceKey);
        menu.findItem(R.id.action_camera).setVisible(!isEditPhotoFromCamera);
        menu.findItem(R.id.action_gallery).setVisible(isEditPhotoFromCamera);
        // Remove-ads is offered only while the current item has checked set and ads are still
        // active.
        menu.findItem(R.id.action_remove_ads).setVisible(currentPhoto != null && currentPhoto.checked && !RemoveAdsManager.getInstance().isAdsRemoved());

        // set as menu
        boolean allowSetWallpaper = false;
        // Set-as needs a current item that is not loading, not checked and not a video. Every
        // other branch leaves it hidden.
        if (photoAdapter.getCount() > 0) {
            if (currentPhoto != null) {
                if (loadingPhotos != null && loadingPhotos.contains(currentPhoto)) {
                    allowSetWallpaper = false;
                } else {
                    // Videos cannot be set as wallpaper, so they keep the item hidden too.
                    allowSetWallpaper = !currentPhoto.checked && !currentPhoto.video;
                    if (currentPhoto.checked) {
                        allowSetWallpaper = false;
                    }
                }

            } else {
                allowSetWallpaper = false;

            }
        } else {
            allowSetWallpaper = false;

        }
        menu.findItem(R.id.action_set_as).setVisible(allowSetWallpaper);

        // more info menu
        boolean allowInfo = true;
        // The same gate as set-as, except that videos are allowed to show details.
        if (photoAdapter.getCount() > 0) {
            if (currentPhoto != null) {
                if (loadingPhotos != null && loadingPhotos.contains(currentPhoto)) {
                    allowInfo = false;
                } else {
                    allowInfo = true;
                    if (currentPhoto.checked) {
                        allowInfo = false;
                    }
                }

            } else {
                allowInfo = false;

            }
        } else {
            allowInfo = false;

        }
        menu.findItem(R.id.action_more_info).setVisible(allowInfo);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts the same as the back key.
                onBackPressed();
                break;

            case R.id.action_camera:
                // Go Camera
                Intent intent = new Intent(ScanAlbumActivity.this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity in the task and finishes the
                // activities above it, this one included, instead of stacking a new camera screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("intent_extra_camera_activity_from_internal", true);
                intent.setAction("com.lantavel.colorcam.open.camera");
                startActivity(intent);
                break;
            case R.id.action_gallery:
                // Go Album
                intent = new Intent(this, AlbumActivity.class);
                intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_edit_photo");
                startActivity(intent);
                AnalyticsTracker.logEvent("photo_album_entry_click");
                break;
            case R.id.action_remove_ads:
                RemoveAdsManager.getInstance().showPurchase();
                break;
            case R.id.action_set_as:
                // A null URI at the current page skips the chooser.
                Uri uri = photoAdapter.getUriAt(photoViewPager.getCurrentItem());
                if (uri != null) {
                    intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/jpg");
                    intent.putExtra("mimeType", "image/jpg");
                    // Nothing in onActivityResult handles request code 200, so the result is
                    // ignored.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.action_set_as)), 200);
                }
                break;

            case R.id.action_more_info:
                MediaController.MediaItem mediaItem = photoAdapter.getItem(photoViewPager.getCurrentItem());
                // Resolution is filled in lazily. inJustDecodeBounds reads only the header, so a
                // 4000 by 3000 file yields "4000x3000" without allocating pixels. If the file is
                // missing, the value stays empty.
                if (TextUtils.isEmpty(mediaItem.resolution) && !TextUtils.isEmpty(mediaItem.path)) {
                    File file = new File(mediaItem.path);
                    if (file.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        mediaItem.resolution = options.outWidth + "x" + options.outHeight;
                    }
                }
                intent = new Intent(ScanAlbumActivity.this, MoreInfoActivity.class);
                intent.putExtra("intent_key_info", mediaItem);
                startActivity(intent);
                break;

            default:
                break;
        }
        // Items handled above still go on to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showAdIfNeeded() {
        // An empty album never gets an ad page.
        if (!RemoveAdsManager.getInstance().isAdsRemoved() && photoAdapter.getCount() > 0) {
            loadHalfScreenAd();
        }
    }

    private void handleIntentExtras(Intent intent) {
        // Only a non-null extra replaces the default camera key.
        final String editsource = intent.getStringExtra("intent_extra_edit_photo_from_key");
        if (editsource != null) {
            editSourceKey = editsource;
        }
        final boolean shouldShowRateAlert = intent.getBooleanExtra("intent_extra_show_rate_alert", false);
        // RateAlert.isShown keeps the alert from appearing more than once.
        if (shouldShowRateAlert && !RateAlert.isShown()) {
            RateAlert.show();
        }

    }

    private String getSourcePath() {
        Intent intent = getIntent();
        String key = intent.getStringExtra("intent_extra_edit_photo_from_key");
        // The gallery source takes its album from the "album" extra and the camera source uses the
        // camera album id. Any other key, or none, gives null.
        if ("intent_extra_edit_photo_from_gallery".equals(key)) {
            return intent.getStringExtra("album");
        } else if ("intent_extra_edit_photo_from_camera".equals(key)) {
            return MediaController.getInstance().getCameraAlbumId();
        }
        return null;
    }


    private void loadHalfScreenAd() {
        // Checked here and again in the load callback, because the load finishes asynchronously
        // and a purchase can happen in between.
        if (RemoveAdsManager.getInstance().isAdsRemoved()) {
            return;
        }
        View adLayoutView = LayoutInflater.from(this).inflate(R.layout.ad_style_large, null);
        adLayoutView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        final FlashFrameLayout flashContainer = (FlashFrameLayout) adLayoutView.findViewById(R.id.flash_container);

        nativeAdView = new NativeAdView(this);
        nativeAdView.setAdLayoutView(adLayoutView);

        // Landscape fits the image and fixes its width after layout. Portrait uses a fixed box of
        // screen width minus 20dp at a 1.9:1 ratio. Example: 1080 px width with 20dp = 60 px gives
        // 1020 by 536 (1020 / 1.9 = 536.8, truncated).
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            nativeAdView.setPrimaryViewScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            final int adWidth = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(20);
            nativeAdView.setPrimaryViewSize(adWidth, (int) (adWidth / 1.9f));
            nativeAdView.setPrimaryViewScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        nativeAdView.loadAd("AppHalfScreenAd");

        nativeAdView.setOnAdLoadedListener(new NativeAdView.OnAdLoadedListener() {
            @Override
            public void onAdLoaded(final NativeAdView adView) {
                if (!RemoveAdsManager.getInstance().isAdsRemoved()) {
                    adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Waits for a real size, then removes itself so the flash starts at
                            // most once. It is skipped for the one named vendor.
                            if (adView.getWidth() > 0 && adView.getHeight() > 0) {
                                adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (!TextUtils.equals(adView.getAdVendorName(), "FACEBOOKNATIVE")) {
                                    flashContainer.startFlash();
                                }
                            }
                        }
                    });

                    // Puts the ad right after the page on screen, so the next forward swipe lands
                    // on it.
                    photoAdapter.addAdAt(photoViewPager.getCurrentItem() + 1, adView);
                    // land width adaptive
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        final ImageView imageView = adView.getNativeAdContainerView().getAdPrimaryView().getNormalImageView();
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int currentWidth = imageView.getWidth();
                                // The listener stays registered until the view is wider than 50 px
                                // and has a drawable with an intrinsic width. Only then is the
                                // width set and the listener removed.
                                if (currentWidth > 50) {
                                    Drawable drawable = imageView.getDrawable();
                                    if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                                        int drawableWidth = drawable.getIntrinsicWidth();
                                        int drawableHeight = drawable.getIntrinsicHeight();
                                        int viewHeight = imageView.getHeight();
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                            // Width follows the view height at the drawable's
                                            // aspect ratio. Example: height 300 and drawable 1200
                                            // by 628 give 300 / 628 * 1200 = 573.2, stored as 573.
                                            params.width = (int) (1.0f * viewHeight / drawableHeight * drawableWidth);
                                            imageView.requestLayout();
                                        }
                                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void initViews() {
        appBarLayout = (AppBarLayout) findViewById(R.id.toolbar_parent);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Resources resources = getResources();
        shareBtn = (ImageView) findViewById(R.id.share_btn);
        shareBtn.setImageDrawable(DrawableUtils.loadStateDrawable(R.drawable.ic_share_24dp, Color.BLACK, Color.BLACK, resources.getColor(R.color.photo_edit_ic_disabled)));
        shareBtn.setOnClickListener(this);
        deleteBtn = (ImageView) findViewById(R.id.delete_btn);
        deleteBtn.setImageDrawable(DrawableUtils.loadStateDrawable(R.drawable.ic_delete_24dp, Color.BLACK, Color.BLACK, resources.getColor(R.color.photo_edit_ic_disabled)));
        deleteBtn.setOnClickListener(this);
        lockBtn = (ImageView) findViewById(R.id.lock_btn);
        lockBtn.setImageDrawable(DrawableUtils.loadStateDrawable(R.drawable.ic_lock_24dp, Color.BLACK, Color.BLACK, resources.getColor(R.color.photo_edit_ic_disabled)));
        lockBtn.setOnClickListener(this);
        unlockBtn = (ImageView) findViewById(R.id.unlock_btn);
        unlockBtn.setImageDrawable(DrawableUtils.loadStateDrawable(R.drawable.ic_unlock_24dp, Color.BLACK, Color.BLACK, resources.getColor(R.color.photo_edit_ic_disabled)));
        unlockBtn.setOnClickListener(this);
        editBtn = (Button) findViewById(R.id.edit_btn);
        editBtn.setBackgroundDrawable(ButtonBackgrounds.createStrokedRipple(resources.getColor(R.color.colorAccent), resources.getColor(R.color.edit_btn_disable), DisplayUtils.dpToPx(5.3f)));
        editBtn.setTextColor(resources.getColor(R.color.colorPrimary));
        editBtn.setOnClickListener(this);

        bottomBarLayout = findViewById(R.id.bottom_bar_layout);
        noPicPlaceholder = findViewById(R.id.no_pic_placeholder);

        photoViewPager = (ViewPager) findViewById(R.id.photo_viewpager);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A data URI builds the adapter around the photo MediaController finds for that URI.
        // Without one, the adapter gets the album path from getSourcePath.
        if (uri != null) {
            MediaController.MediaItem curItem = MediaController.getInstance().getPhotoByUri(uri);
            photoAdapter = new PhotoPagerAdapter(curItem);
        } else {
            photoAdapter = new PhotoPagerAdapter(getSourcePath());
        }
        photoAdapter.setPhotoListener(this);
        photoAdapter.setDataListener(this);
        photoAdapter.attachToPager(photoViewPager);
        photoViewPager.setAdapter(photoAdapter);
        // The "index" extra picks the starting page, defaulting to 0. It is set before the
        // listener below is added, so this first page never goes through updateCurrentPhoto.
        photoViewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateCurrentPhoto(position);
                refreshUi();
            }

            @Override
            public void onPageScrolled(int position, float positionoffset, int positionOffsetPixels) {
                // During a drag, position is the leftmost page visible, so the title can change
                // before the new page is selected.
                toolbar.setTitle((position + 1) + "/" + photoAdapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // widen the pager's default gutter through its private field
        try {
            // The private gutter field is set by reflection. Any failure, such as a missing field
            // or denied access, is swallowed and the default gutter stays. Example: 10dp at
            // density 3 is 30 px.
            final Field gutterSizeField = ViewPager.class.getDeclaredField("mDefaultGutterSize");
            if (gutterSizeField != null) {
                gutterSizeField.setAccessible(true);
                gutterSizeField.set(photoViewPager, (int) (10.0f * getResources().getDisplayMetrics().density));
            }
        } catch (Exception ignored) {
        }
    }

    private void updateCurrentPhoto(int pos) {
        swipeCount++;
        currentPhoto = photoAdapter.getItem(pos);
        // Only the first such selection is recorded, because later ones find adsShownCount already
        // non-zero.
        if (currentPhoto.checked && adsShownCount == 0) {
            adsShownCount = swipeCount;
        }
    }

    private void refreshUi() {
        if (photoAdapter.getCount() == 0) {
            toolbar.setTitle("0/0");
            noPicPlaceholder.setVisibility(View.VISIBLE);
        } else {
            // The pager index starts at 0, so the title adds one. Example: page index 0 of 12
            // shows "1/12".
            toolbar.setTitle((photoViewPager.getCurrentItem() + 1) + "/" + photoAdapter.getCount());
            noPicPlaceholder.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
        updateButtonsState();
    }

    private void updateButtonsState() {
        // Reads the item again from the pager, so currentPhoto matches the visible page even when
        // no page-change callback has run.
        currentPhoto = photoAdapter.getItem(photoViewPager.getCurrentItem());
        // Empty pager, missing item, checked item or loading item all disable every action.
        if (photoAdapter.getCount() == 0 || currentPhoto == null || currentPhoto.checked || (loadingPhotos != null && loadingPhotos.contains(currentPhoto))) {
            setActionsEnabled(false);

        } else {
            // Exactly one of lock and unlock is visible, chosen by privateItem.
            lockBtn.setVisibility(currentPhoto.privateItem ? View.GONE : View.VISIBLE);
            unlockBtn.setVisibility(currentPhoto.privateItem ? View.VISIBLE : View.GONE);
            setActionsEnabled(true);
        }
    }

    private void setActionsEnabled(boolean enabled) {
        deleteBtn.setEnabled(enabled);
        shareBtn.setEnabled(enabled);
        lockBtn.setEnabled(enabled);
        unlockBtn.setEnabled(enabled);
        // Edit also needs a non-video item, on top of the rule for the other actions.
        if (enabled && currentPhoto != null && !currentPhoto.video) {
            editBtn.setEnabled(true);
        } else {
            editBtn.setEnabled(false);
        }
    }

    NotificationObserver notificationListener = new NotificationObserver() {
        @Override
        public void onReceive(String notificationName, DataBundle notificationData) {
            if ("NOTIFICATION_REMOVEADS_PURCHASED".equals(notificationName)) {
                onAdsRemoved();
            }
        }
    };

    private void onAdsRemoved() {
        // 删除ads item,广告删除后,viewPage坐标回退
        if (photoAdapter.getAdPosition() != -1) {
            int position = photoViewPager.getCurrentItem();
            // A page after the ad moves left by one once the ad is gone. A page on the ad's own
            // index keeps that index, which then holds the next photo. Example: ad at 3 and
            // current 5 gives 4.
            position = (position > photoAdapter.getAdPosition()) ? --position : position;
            // Clearing the ad position before reloadData keeps the reload from putting the ad page
            // back.
            photoAdapter.setAdPosition(-1);
            photoAdapter.reloadData();
            photoViewPager.setCurrentItem(position);
        }
        // Hides the remove-ads menu item now that ads are off.
        invalidateOptionsMenu();
    }

    @Override
    public void toggleBars() {
        // Both bars slide over 200 ms: the app bar moves up by its own height and the bottom bar
        // moves down by its own height.
        barsHidden = !barsHidden;
        if (barsHidden) {
            ObjectAnimator.ofFloat(appBarLayout, "translationY", 0, -appBarLayout.getHeight()).setDuration(200).start();
            ObjectAnimator.ofFloat(bottomBarLayout, "translationY", 0, bottomBarLayout.getHeight()).setDuration(200).start();
        } else {
            ObjectAnimator.ofFloat(appBarLayout, "translationY", -appBarLayout.getHeight(), 0).setDuration(200).start();
            ObjectAnimator.ofFloat(bottomBarLayout, "translationY", bottomBarLayout.getHeight(), 0).setDuration(200).start();
        }
    }


    @Override
    public void onPhotoLoaded(MediaController.MediaItem entry) {
        // A null set means no load was ever started, so there is nothing to remove.
        if (entry != null && loadingPhotos != null) {
            loadingPhotos.remove(entry);
        }
    }

    @Override
    public void onPhotoLoadStarted(MediaController.MediaItem entry) {
        if (entry != null) {
            // The set is created on the first load start, which matches the rule in its field
            // comment.
            if (loadingPhotos == null) {
                loadingPhotos = new HashSet<>();
            }
            loadingPhotos.add(entry);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn:
                shareCurrentPhoto();
                break;

            case R.id.delete_btn:
                showDeleteDialog();
                break;

            case R.id.edit_btn:
                AnalyticsTracker.logEvent("edit_button_clicked");
                Intent intent = new Intent(this, EditPhotoActivity.class);
                // Request code 1 is matched in onActivityResult, where RESULT_OK finishes this
                // viewer.
                intent.putExtra("intent_extra_photo_entry", photoAdapter.getItem(photoViewPager.getCurrentItem()));
                startActivityForResult(intent, 1);
                break;


            case R.id.lock_btn:
                AnalyticsTracker.logEvent("Edit_MoveToPrivateAlbum_clicked");
                showMoveAlbumDialog();
                break;

            case R.id.unlock_btn:
                AnalyticsTracker.logEvent("Edit_MoveToMyAlbum_clicked");
                showMoveAlbumDialog();
                break;

            default:
                break;
        }
    }


    private void showMoveAlbumDialog() {
        final DialogBuilder builder = DialogBuilder.create(this, R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
        // The negative button cancels and the positive button confirms.
        builder.setTitle(getString(R.string.alert_tips)).setMessage(currentPhoto.privateItem ? getString(R.string.alert_move_to_my_album_message) : getString(R.string.alert_move_to_private_album_message)).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).setPositiveButton(getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the item again when the user confirms, instead of using the item that
                // chose the dialog message.
                MediaController.MediaItem item = photoAdapter.getItem(photoViewPager.getCurrentItem());
                if (item != null) {
                    List<MediaItem> list = new ArrayList<>();
                    // Lock and unlock take the album MediaItem type, so the pager item is wrapped
                    // in a copy.
                    list.add(new MediaItem(item));

                    // The current page is about to leave this album, so an ad further right moves
                    // left by one to stay on its page.
                    if (photoAdapter.getAdPosition() > photoViewPager.getCurrentItem()) {
                        photoAdapter.setAdPosition(photoAdapter.getAdPosition() - 1);
                    }
                    // Private items are unlocked and all others are locked. Both finish listeners
                    // do nothing.
                    if (item.privateItem) {
                        PhotoLockUtils.unlockPhotos(ScanAlbumActivity.this, list, new ProgressAdDialog.OnFinishListener() {
                            @Override
                            public void onFinish(boolean isSuccessful, boolean isRewardEarned) {
                            }
                        });
                    } else {
                        PhotoLockUtils.lockPhotos(ScanAlbumActivity.this, list, new ProgressAdDialog.OnFinishListener() {
                            @Override
                            public void onFinish(boolean isSuccessful, boolean isRewardEarned) {

                            }
                        });
                    }
                }
                dialog.dismiss();
            }
        }).build().show();
    }

    /**
     * Holds the elapsedRealtime of the last accepted share tap. It starts at 0, so the first tap
     * always passes.
     */
    long lastShareClickTime;

    private void shareCurrentPhoto() {
        // Taps within 1500 ms of the last accepted tap are dropped. Example: a second tap 900 ms
        // later does nothing.
        if (SystemClock.elapsedRealtime() - lastShareClickTime > 1500) {
            lastShareClickTime = SystemClock.elapsedRealtime();
            AnalyticsTracker.logEvent("photo_view_share_clicked");
            Uri uri = photoAdapter.getUriAt(photoViewPager.getCurrentItem());
            launchShare(uri);
        }
    }

    private void launchShare(Uri uri) {
        if (uri != null) {
            String nativeAdPlacement = "AppHalfScreenAd";
            // Passes the same placement name that loadHalfScreenAd uses, together with the photo
            // URI.
            ShareHelper.share(this, uri, nativeAdPlacement, null);
        }
    }

    private void showDeleteDialog() {
        final DialogBuilder builder = DialogBuilder.create(this, R.style.Theme_AppCompat_Light_Dialog_Alert_Self);
        builder.setTitle(getString(R.string.alert_delete_picture_title)).setMessage(getString(R.string.alert_delete_picture_message)).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).setPositiveButton(getString(R.string.alert_delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentPhoto = photoAdapter.getItem(photoViewPager.getCurrentItem());
                if (currentPhoto != null) {
                    // The same ad shift as in the move dialog, because the deleted page disappears
                    // from the adapter.
                    if (photoAdapter.getAdPosition() > photoViewPager.getCurrentItem()) {
                        photoAdapter.setAdPosition(photoAdapter.getAdPosition() - 1);
                    }
                    // Private items have their files deleted directly and are logged only when
                    // that returns true. Other items are logged first and then removed from the
                    // store asynchronously.
                    if (currentPhoto.privateItem) {
                        ArrayList<MediaItem> medias = new ArrayList<MediaItem>();
                        medias.add(new MediaItem(currentPhoto));
                        if (PhotoLockUtils.deleteAlbumFiles(medias)) {
                            AnalyticsTracker.logEvent("photo_view_delete_clicked");

                        }
                    } else {
                        AnalyticsTracker.logEvent("photo_view_delete_clicked");
                        List<MediaController.MediaItem> photos = new ArrayList<MediaController.MediaItem>(1);
                        photos.add(currentPhoto);
                        MediaController.getInstance().removePhotosFromStoreAsync(photos);
                    }
                }
                dialog.dismiss();
            }

        }).build().show();
    }

    private void reloadAdapter() {
        // Reloads the data before refreshUi so the title and buttons reflect the new count.
        photoAdapter.reloadData();
        refreshUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the edit request is handled. An OK result closes this viewer, and every other
            // request code is ignored.
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Both unregistrations happen before super.onDestroy, so no callback reaches this instance
        // once teardown has started.
        NotificationCenter.removeObserver(notificationListener);
        MediaController.getInstance().removeListener(this);
        reportSwipeStats();
        super.onDestroy();

        // The native ad is released after the base teardown, and the field is cleared.
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
    }

    private void reportSwipeStats() {
        // Nothing is logged when no page was ever selected.
        if (swipeCount > 0) {
            String numName;
            if (swipeCount == 1) {
                numName = "1";
            } else if (swipeCount > 50) {
                numName = "50+";
            } else {
                // Buckets are "1", "2-5", then steps of five up to "46-50", and "50+" above that.
                // Example: 13 gives (12 / 5) * 5 + 1 = 11 and a top of 15, so "11-15". Example: 3
                // gives a start of 1, raised to 2, so "2-5".
                int bandStart = (swipeCount - 1) / 5 * 5 + 1; // (5, 10] -> 6, (10, 15] -> 11
                int lowLimit = bandStart == 1 ? 2 : bandStart;
                int highLimit = (((swipeCount - 1) / 5) + 1) * 5;
                numName = lowLimit + "-" + highLimit;
            }
            Map<String, String> event = new HashMap<>();
            event.put("SwipedNum", numName);
            // AdsShowNum is added only when updateCurrentPhoto recorded a swipe number.
            if (adsShownCount > 0) {
                event.put("AdsShowNum", "" + adsShownCount);
            }
            AnalyticsTracker.logEvent("photo_view_swiped", event);
        }
    }
}
