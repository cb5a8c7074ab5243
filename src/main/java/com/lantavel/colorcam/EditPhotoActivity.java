/*
 * Runs the photo editing screen. It loads one image and feeds it to the crop/preview view and to a
 * shared EditState; the image comes either from a bitmap handed over in the static pendingBitmap
 * field or from a media item named by the intent. Five bottom menus (adjust, beauty, body, filter,
 * sticker) bring in either an upper menu bar or a fragment. Picking an upper item through
 * onMenuItemClick hides the main menus and opens a crop, rotate, adjust or full-screen edit view,
 * moving the action bar out of the way where the item needs it. The tick and fork buttons apply
 * the edit into EditState or discard it, then bring back the main menus and clear currentMenuItem.
 * Saving hands a rendered preview to SavePhotoActivity and finishes a second later; store items
 * passed in the intent wait in pendingItem and are applied on resume.
 */
package com.lantavel.colorcam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.view.HSGifImageView;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.adapter.MenuAdapter;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.dialog.DialogBuilder;
import com.lantavel.colorcam.engine.edit.adjust.AdjustType;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;
import com.lantavel.colorcam.engine.edit.cropper.CropImageView;
import com.lantavel.colorcam.engine.edit.cropper.CropTask;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.AdjustMenuItem;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.CropRatioMenuItem;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.EditState;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.MenuItem2;
import com.lantavel.colorcam.engine.edit.EditMenuFactory.SimpleMenuItem;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.filter.FilterAdapter;
import com.lantavel.colorcam.filter.FilterListFragment;
import com.lantavel.colorcam.fragment.StickerFragment;
import com.lantavel.colorcam.listener.StickerSelectListener;
import com.lantavel.colorcam.newmark.NewMarkManager;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.utils.SlideAnimations;
import com.lantavel.colorcam.widget.CustomSeekBar;
import com.lantavel.colorcam.widget.EditMenuBaseView;
import com.lantavel.colorcam.widget.EditUpperMenusLayout;
import com.lantavel.colorcam.widget.StickerContainerView;
import com.lantavel.colorcam.widget.StickerItem;
import com.lantavel.colorcam.widget.beauty.AbsManStickerEditView;
import com.lantavel.colorcam.widget.beauty.AbsWomanStickerEditView;
import com.lantavel.colorcam.widget.beauty.AdjustBlurEditView;
import com.lantavel.colorcam.widget.beauty.BaseImageEditView;
import com.lantavel.colorcam.widget.beauty.BeautyIntensityFilterView;
import com.lantavel.colorcam.widget.beauty.BeautyPupilEditView;
import com.lantavel.colorcam.widget.beauty.BeautySlimView;
import com.lantavel.colorcam.widget.beauty.BeautySwellView;
import com.lantavel.colorcam.widget.beauty.BeautyTallerEditView;
import com.lantavel.colorcam.widget.beauty.BlushStickerEditView;
import com.lantavel.colorcam.widget.beauty.EnlargeEyeView;
import com.lantavel.colorcam.widget.beauty.EyeLashStickerEditView;
import com.lantavel.colorcam.widget.beauty.EyeShadowStickerEditView;
import com.lantavel.colorcam.widget.beauty.EyebrowStickerEditView;
import com.lantavel.colorcam.widget.beauty.FaceLiftView;
import com.lantavel.colorcam.widget.beauty.PecsManStickerEditView;
import com.lantavel.colorcam.widget.beauty.RemoveFreckleView;
import com.lantavel.colorcam.widget.beauty.SmoothView;
import com.lantavel.colorcam.widget.beauty.WhitenView;
import com.lantavel.colorcam.widget.beauty.painting.HairColorView;
import com.lantavel.colorcam.widget.beauty.painting.LipStickView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own listener for several sources. Its View clicks cover the action bar,
 * bottom menus, tick/fork and image taps. Menu item clicks and seek bar changes come from the
 * upper menu bar, where they drive adjust values. Sticker picks come from the sticker fragment and
 * filter picks from the filter list. Sticker touch events come from the crop view.
 */
public class EditPhotoActivity extends BaseAppCompatActivity implements View.OnClickListener, MenuAdapter.OnMenuItemClickListener, StickerSelectListener, FilterAdapter.OnFilterSelectedListener, CustomSeekBar.OnSeekBarChangeListener, StickerContainerView.StickerSelectListener {

    /**
     * Set by a caller before launching; handleIntent uses it in place of the intent's photo and
     * then sets it to null, so a bitmap is consumed by one launch only.
     */
    public static Bitmap pendingBitmap;
    /**
     * Menu keys whose full-screen edit view triggers a confirmation dialog on cancel when the view
     * reports an edit; other keys are discarded without asking.
     */
    private static final List<String> menuTypes = Arrays.asList(
            "MENU_CON",
            "MENU_FRECKLE_REMOVING",
            "MENU_EYE_LASH",
            "MENU_EYE_SHADOW",
            "MENU_PECS",
            "MENU_MALE_ABS",
            "MENU_FEMALE_ABS",
            "MENU_LIPSTICK",
            "MENU_HAIR_COLOR",
            "MENU_EYEBROW"
    );
    /**
     * Held weakly, so get() may return null; handleIntent checks for null before cancelling an
     * earlier load.
     */
    private WeakReference<CropTask> cropTask;
    private View saveButton;
    private View cancelButton;
    private View actionBar;
    private CropImageView cropImageView;
    /**
     * Set once a save starts, so further save taps during the one-second wait before finish() are
     * ignored.
     */
    private boolean saving = false;
    private View mainMenusLayout;
    private EditMenuBaseView beautyMenu;
    private EditMenuBaseView adjustMenu;
    private EditMenuBaseView stickerMenu;
    /**
     * The bottom menu shown as selected; selectMenu disables it so a second tap on it does
     * nothing, and re-enables the one it replaces.
     */
    private View selectedMenu;
    private EditUpperMenusLayout upperMenusLayout;

    private View editingMenuLayout;
    private TextView editingMenuTitle;
    /**
     * The upper menu item being edited, or null while the main menus are shown. Its type picks the
     * path: a SimpleMenuItem opens a full-screen edit view, other items edit inside cropImageView.
     */
    private MenuItem2 currentMenuItem;

    /**
     * Blocks repeated tick/fork taps: apply and discard set it to true, and only onMenuItemClick
     * sets it back to false for the next item.
     */
    private boolean menuApplying = false;
    /**
     * Time of the last accepted menu item click, used for a 200 ms debounce in onMenuItemClick.
     */
    private long lastMenuClickTime = 0;
    private EditMenuBaseView filterMenu;
    private ImageView forkButton;
    private ImageView tickButton;
    private EditMenuBaseView bodyMenu;
    private ImageView guideButton;
    /**
     * Store item (FilterInfo or StickerGroup) read from the "apply_store_item" extra and applied
     * in onResume; onPause clears it.
     */
    private Object pendingItem;
    /**
     * Full-screen edit view created by showMenuView; it stays referenced after being removed from
     * the layout, until the next one replaces it.
     */
    private BaseImageEditView currentEditView;
    /**
     * Counters reported by reportSwipeStats when the activity is destroyed; nothing is logged
     * while swipedCount is 0.
     */
    private int swipedCount = 0;
    private int adsShowCount = 0;

    /**
     * Bottom menu types already opened in this activity; updateMenuVisibility does not show their
     * new mark again, even if NewMarkManager still reports one.
     */
    private Set<String> hiddenMenuTypes = new HashSet<>();

    private final int FILTER_STATE_NONE = 0;
    private final int FILTER_STATE_ON = 1;
    /**
     * Starts at -1, which is neither state, so tapping the already-selected filter does nothing
     * until a filter change sets FILTER_STATE_NONE.
     */
    private int filterState = -1;
    /**
     * Runs the delayed menu, fragment and finish steps; onDestroy removes every pending callback.
     */
    private Handler handler = new Handler();
    /**
     * Shared record of the source bitmap, applied edits, crop, rotation, adjust values, filter and
     * sticker overlays, read by menus, apply/discard and save.
     */
    private EditState editState = new EditState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_photo);

        // Views are looked up first because handleIntent uses cropImageView and filterMenu right
        // away.
        findViews();
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // Clears any earlier image from the view before a new one is loaded.
        cropImageView.resetImage();
        // A handed-over bitmap wins over the intent's URI and extras, and is loaded at once
        // without a background task.
        if (pendingBitmap != null) {
            onImageLoaded(pendingBitmap);
            pendingBitmap = null;
        } else {
            Uri data = intent.getData();
            MediaController.MediaItem photoEntry;
            // The intent's data URI is preferred; the serialized media item extra is only read
            // when there is no URI.
            if (data != null) { // get from URI.
                photoEntry = MediaController.getInstance().getPhotoByUri(data);
            } else { // get from SerializableExtra.
                photoEntry = (MediaController.MediaItem) intent.getSerializableExtra("intent_extra_photo_entry");
            }


            // With no media item nothing is loaded, EditState keeps no source bitmap, and
            // onMenuItemClick and saveEdits then return at once.
            if (photoEntry != null) {
                // Ordinary items are decoded by CropTask from a file URI; private items go through
                // PhotoLockUtils with the screen size as target size. Both finish in
                // onImageLoaded.
                if (!photoEntry.privateItem) {
                    // A load still running from an earlier call is cancelled, so an older image
                    // cannot replace the newer one.
                    CropTask task = cropTask != null ? cropTask.get() : null;
                    if (task != null) {
                        task.cancel(true);
                    }
                    cropTask = new WeakReference<>(new CropTask(new CropTask.CropTaskListener() {
                        @Override
                        public void onCropComplete(CropTask.CropTaskResult content) {
                            onImageLoaded(content.bitmap);
                        }
                    }, Uri.fromFile(new File(photoEntry.getPath()))));
                    // Runs on the AsyncTask thread pool, so it does not wait behind other
                    // AsyncTasks queued on the default serial executor.
                    cropTask.get().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    new PhotoLockUtils.LoadImageTask(photoEntry.getPath(), null, imageSize, new PhotoLockUtils.BitmapCallback() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            onImageLoaded(bitmap);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // The pending store item has to be read before the initial menu is chosen, since its type
        // picks that menu.
        readApplyItem(intent);
        String initMenu;
        String entry;
        // With no explicit menu, a pending sticker group opens the sticker menu and a pending
        // filter the filter menu. Anything else opens beauty, with the analytics entry telling a
        // launch with the from_key flag apart from the edit button.
        if (intent.getStringExtra("intent_extra_show_init_menu") == null) {
            if (pendingItem instanceof StickerGroup) {
                initMenu = "menu_sticker";
                entry = "effects_apply";
            } else if (pendingItem instanceof FilterInfo) {
                initMenu = "menu_filter";
                entry = "effects_apply";
            } else {
                initMenu = "menu_beauty";
                entry = intent.getBooleanExtra("intent_extra_edit_photo_from_key", false) ? "photo_frozen_edit" : "edit_button";
            }
        } else {
            // An explicit menu decides the entry label: "menu_beauty" gives icon_beauty, the
            // listed feature keys give hot_feature, and any other value gives icon_edit.
            initMenu = intent.getStringExtra("intent_extra_show_init_menu");
            if (TextUtils.equals(initMenu, "menu_beauty")) {
                entry = "icon_beauty";
            } else if (TextUtils.equals(initMenu, "menu_male_abs")
                    || TextUtils.equals(initMenu, "menu_female_abs")
                    || TextUtils.equals(initMenu, "menu_hair_dye")
                    || TextUtils.equals(initMenu, "menu_pupil")
                    || TextUtils.equals(initMenu, "menu_lipstick")
                    || TextUtils.equals(initMenu, "menu_concealer")) {
                entry = "hot_feature";
            } else {
                entry = "icon_edit";
            }
        }
        AnalyticsTracker.logEvent("edit_page_show", "entry", entry);

        final String menu = initMenu;
        // Open the initial menu once the menu bar has been laid out.
        filterMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A pass with zero width is skipped; the listener is removed on the first measured
                // pass, so the initial menu opens once. An unknown menu string opens nothing.
                if (filterMenu.getWidth() > 0) {
                    filterMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    switch (menu) {
                        case "menu_filter":
                            showFilterMenu();
                            break;
                        case "menu_sticker":
                            showStickerMenu();
                            break;
                        case "menu_adjust":
                            showAdjustMenu();
                            break;
                        case "menu_beauty":
                            showBeautyMenu();
                            break;
                        // Feature shortcuts build a SimpleMenuItem whose key matches a case in
                        // onMenuItemClick, which then opens the matching edit view.
                        case "menu_male_abs":
                            showStickerMenu(new SimpleMenuItem("MENU_MALE_ABS", R.drawable.ic_male_abs, R.string.photo_beauty_male_abs));
                            break;
                        case "menu_female_abs":
                            showStickerMenu(new SimpleMenuItem("MENU_FEMALE_ABS", R.drawable.ic_female_abs, R.string.photo_beauty_female_abs));
                            break;
                        case "menu_hair_dye":
                            showStickerMenu(new SimpleMenuItem("MENU_HAIR_COLOR", R.drawable.ic_haircolor, R.string.photo_beauty_hair_color));
                            break;
                        case "menu_pupil":
                            showStickerMenu(new SimpleMenuItem("MENU_CON", R.drawable.ic_con, R.string.photo_beauty_con));
                            break;
                        case "menu_lipstick":
                            showStickerMenu(new SimpleMenuItem("MENU_LIPSTICK", R.drawable.ic_lipstick, R.string.photo_beauty_lipstick));
                            break;
                        case "menu_concealer":
                            showStickerMenu(new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));
                            break;
                        case "menu_facelift":
                            showStickerMenu(new SimpleMenuItem("MENU_FACE_LIFT", R.drawable.ic_facelift, R.string.photo_beauty_face_lift));
                            break;
                        case "menu_slim":
                            showStickerMenu(new SimpleMenuItem("MENU_SLIM", R.drawable.ic_slim, R.string.photo_beauty_slim));
                            break;
                        case "menu_sexy":
                            showStickerMenu(new SimpleMenuItem("MENU_SWELL", R.drawable.ic_swell, R.string.photo_beauty_swell));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Selects the bottom menu that holds the item, then clicks the item. For example "MENU_CON"
     * opens the beauty menu and "MENU_SWELL" the body menu. "MENU_SLIM" meets the first test, so
     * it opens the beauty menu. A key in neither list opens no parent menu, but the item is still
     * clicked.
     */
    private void showStickerMenu(SimpleMenuItem menuItem) {
        if (TextUtils.equals(menuItem.menuKey, "MENU_HAIR_COLOR")
                || TextUtils.equals(menuItem.menuKey, "MENU_CON")
                || TextUtils.equals(menuItem.menuKey, "MENU_LIPSTICK")
                || TextUtils.equals(menuItem.menuKey, "MENU_FACE_LIFT")
                || TextUtils.equals(menuItem.menuKey, "MENU_SLIM")
                || TextUtils.equals(menuItem.menuKey, "MENU_FRECKLE_REMOVING")) {
            showBeautyMenu();
        } else if (TextUtils.equals(menuItem.menuKey, "MENU_MALE_ABS")
                || TextUtils.equals(menuItem.menuKey, "MENU_FEMALE_ABS")
                || TextUtils.equals(menuItem.menuKey, "MENU_SLIM")
                || TextUtils.equals(menuItem.menuKey, "MENU_SWELL")) {
            showBodyMenu();
        }

        // The 200 ms wait lets the show*Menu step, which fills the upper menu on a 20 ms post, run
        // before the item opens. A null view means the view-based new-mark hiding in
        // onMenuItemClick is skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMenuItemClick(null, menuItem);
            }
        }, 200);
    }

    private void onImageLoaded(Bitmap bitmap) {
        // The source bitmap goes into EditState first; onMenuItemClick and saveEdits check it to
        // know an image is present.
        editState.setSourceBitmap(bitmap);

        cropImageView.setImgBitmap(bitmap);
        // If an edit view was opened before the image arrived and has no input yet, it receives
        // this bitmap.
        if (currentEditView != null && currentEditView.getInputImage() == null) {
            currentEditView.setInputImage(bitmap);
        }

        // A pending store filter is applied only now, once there is an image to filter; fromStore
        // is false so it is applied instead of opening the store.
        FilterInfo filter = getPendingFilter();
        if (filter != null) {
            onFilterSelected(filter, false);
        }
    }

    private void findViews() {
        actionBar = findViewById(R.id.actionbar);

        cancelButton = findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);

        saveButton = findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);

        cropImageView = (CropImageView) findViewById(R.id.gpu_image_view);
        cropImageView.setOnStickerDrawableEventListener(this);
        cropImageView.setOnClickListener(this);
        // This listener drives filter intensity; the adjust seek bar in the upper menu bar uses
        // the activity's own OnSeekBarChangeListener methods instead.
        cropImageView.setCustomSeekBarOnProgressChangeListener(seekBarListener);

        mainMenusLayout = findViewById(R.id.main_menus_layout);
        adjustMenu = (EditMenuBaseView) findViewById(R.id.edit_menu_adjust);
        adjustMenu.setOnClickListener(this);
        beautyMenu = (EditMenuBaseView) findViewById(R.id.edit_menu_beauty);
        beautyMenu.setOnClickListener(this);
        bodyMenu = (EditMenuBaseView) findViewById(R.id.edit_menu_body);
        bodyMenu.setOnClickListener(this);
        filterMenu = (EditMenuBaseView) findViewById(R.id.edit_menu_filter);
        filterMenu.setOnClickListener(this);
        stickerMenu = (EditMenuBaseView) findViewById(R.id.edit_menu_sticker);
        stickerMenu.setOnClickListener(this);

        upperMenusLayout = (EditUpperMenusLayout) findViewById(R.id.upper_menus_layout);
        upperMenusLayout.setOnMenuItemClickListener(this);
        upperMenusLayout.setOnSeekBarChangeListener(this);

        editingMenuLayout = findViewById(R.id.editing_menu_layout);
        editingMenuTitle = (TextView) findViewById(R.id.editing_menu_title);
        guideButton = (ImageView) findViewById(R.id.guide_button);

        forkButton = (ImageView) findViewById(R.id.fork_button);
        forkButton.setOnClickListener(this);
        tickButton = (ImageView) findViewById(R.id.tick_button);
        tickButton.setOnClickListener(this);

        // Runs last because it needs the menu views found above.
        initMenuTypes();
    }

    //弹出引导图对话框
    private void showGuideDialog(int resIdGif, int resIdTitle, int resIdSub) {
        // Any -1 argument skips the dialog and only logs an error.
        if (resIdGif == -1 || resIdTitle == -1 || resIdSub == -1) {
            Logger.e("require right res id.");
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.alert_edit_menu_guide, null);
        // Layout params are set by hand because the view is inflated with no parent.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        HSGifImageView hsGifImageView = (HSGifImageView) contentView.findViewById(R.id.guide_gif_view);
        hsGifImageView.setImageResource(resIdGif);
        hsGifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((TextView) contentView.findViewById(R.id.guide_main_title)).setText(resIdTitle);
        ((TextView) contentView.findViewById(R.id.guide_subTitle)).setText(resIdSub);
        TextView positionButton = ((TextView) contentView.findViewById(R.id.guide_position_button));
        positionButton.setBackground(ButtonBackgrounds.createRipple(getResources().getColor(
                R.color.filter_origin_color), (float) DisplayUtils.dpToPx(20.0F)));
        // Not cancelable, so the dialog only closes through its button.
        builder.setView(contentView).setCancelable(false);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        positionButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Only the adjust, beauty and body menus get a type and a new-mark check here. resetMenus
     * calls this again whenever the main menus come back.
     */
    private void initMenuTypes() {
        adjustMenu.setMenuType("MENU_ADJUST");
        beautyMenu.setMenuType("MENU_BEAUTY");
        bodyMenu.setMenuType("MENU_BODY");

        updateMenuVisibility(adjustMenu);
        updateMenuVisibility(beautyMenu);
        updateMenuVisibility(bodyMenu);
    }

    private void updateMenuVisibility(EditMenuBaseView editMenuBaseView) {
        // A mark shows only if NewMarkManager reports one and the type has not been opened here
        // yet.
        if (NewMarkManager.getInstance().hasNewMark(editMenuBaseView.getMenuType()) && !hiddenMenuTypes.contains(editMenuBaseView.getMenuType())) {
            editMenuBaseView.showNewMark();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readApplyItem(intent);
    }

    @Override
    public void onClick(View v) {
        // The fork and tick buttons cancel and apply the open edit; a tap on the image collapses
        // the sticker categories.
        switch (v.getId()) {
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_save:
                saveEdits();
                break;
            case R.id.edit_menu_adjust:
                onAdjustMenuClick();
                break;
            case R.id.edit_menu_beauty:
                showBeautyMenu();
                break;
            case R.id.edit_menu_body:
                showBodyMenu();
                break;
            case R.id.edit_menu_filter:
                showFilterMenu();
                break;
            case R.id.edit_menu_sticker:
                showStickerMenu();
                break;
            case R.id.fork_button:
                onCancelClick();
                break;
            case R.id.tick_button:
                onApplyClick();
                break;
            case R.id.gpu_image_view:
                onImageClick();
        }
    }

    private void onImageClick() {
        onStickerDone();
    }

    private void addHiddenMenu(String menuType) {
        hiddenMenuTypes.add(menuType);
    }

    /**
     * Click version of showAdjustMenu: it logs the click, fills and animates the upper menu at
     * once, and hides the filter intensity bar.
     */
    private void onAdjustMenuClick() {
        adjustMenu.hideNewMark();

        // Recording the type keeps the new mark hidden when initMenuTypes runs again.
        addHiddenMenu(adjustMenu.getMenuType());

        AnalyticsTracker.logEvent("edit_page_adjust_clicked");
        selectMenu(adjustMenu);
        setUpperMenuVisibility(View.VISIBLE);
        upperMenusLayout.showAdjustMenus();
        cropImageView.disableFilterPreview();
        setBottomMargin(0);
        startUpperAnimation(SlideAnimations.createSlideInFromBottom(200));
        cropImageView.hideIntensitySeekBar();
    }

    /**
     * Used for the initial menu; the upper menu is filled on a 20 ms post instead of at once, and
     * nothing is logged.
     */
    private void showAdjustMenu() {
        selectMenu(adjustMenu);
        setUpperMenuVisibility(View.VISIBLE);
        adjustMenu.hideNewMark();
        addHiddenMenu(adjustMenu.getMenuType());

        cropImageView.disableFilterPreview();
        // The slide-in and the filling of the adjust menus run 20 ms after the menu selection and
        // visibility change above.
        handler.postDelayed(() -> {
            startUpperAnimation(SlideAnimations.createSlideInFromBottom(200));
            upperMenusLayout.showAdjustMenus();
        }, 20);
        setBottomMargin(0);
    }

    /**
     * Opens the beauty bottom menu: clears its new mark, switches off filter preview and fills the
     * upper bar with beauty items on a 20 ms post.
     */
    private void showBeautyMenu() {
        beautyMenu.hideNewMark();
        addHiddenMenu(beautyMenu.getMenuType());

        AnalyticsTracker.logEvent("edit_page_beauty_clicked");
        selectMenu(beautyMenu);
        setUpperMenuVisibility(View.VISIBLE);
        cropImageView.disableFilterPreview();
        handler.postDelayed(() -> {
            startUpperAnimation(SlideAnimations.createSlideInFromBottom(200));
            upperMenusLayout.showBeautyMenus();
        }, 20);
        setBottomMargin(0);
        cropImageView.hideIntensitySeekBar();
    }

    /**
     * Same steps as the beauty menu, with the slim/body items in the upper bar.
     */
    private void showBodyMenu() {
        bodyMenu.hideNewMark();
        addHiddenMenu(bodyMenu.getMenuType());

        AnalyticsTracker.logEvent("edit_page_body_clicked");
        selectMenu(bodyMenu);
        setUpperMenuVisibility(View.VISIBLE);
        cropImageView.disableFilterPreview();
        handler.postDelayed(() -> {
            startUpperAnimation(SlideAnimations.createSlideInFromBottom(200));
            upperMenusLayout.showSlimMenus();
        }, 20);
        setBottomMargin(0);
        cropImageView.hideIntensitySeekBar();
    }

    /**
     * The filter menu uses the filter list fragment instead of the upper bar, and enables filter
     * preview on the image.
     */
    private void showFilterMenu() {
        AnalyticsTracker.logEvent("edit_page_filter_clicked");

        selectMenu(filterMenu);
        filterMenu.hideNewMark();
        setUpperMenuVisibility(View.GONE);
        showFilterFragment();
        setBottomMargin(0);

        // The intensity bar comes back only if it was toggled on by re-tapping the current filter.
        if (filterState == FILTER_STATE_ON) {
            cropImageView.showIntensitySeekBar();
        }
        cropImageView.enableFilterPreview();
    }

    private void setUpperMenuVisibility(int visibility) {
        upperMenusLayout.setVisibility(visibility);
    }

    /**
     * The sticker menu hides the upper bar, shows the sticker fragment and turns off filter
     * preview and the intensity bar.
     */
    private void showStickerMenu() {
        stickerMenu.hideNewMark();

        AnalyticsTracker.logEvent("edit_page_sticker_clicked");
        selectMenu(stickerMenu);
        setUpperMenuVisibility(View.GONE);
        // The sticker menu raises the image by the sticker panel's height, so the photo stays in
        // view above the panel. The other menus set the margin back to 0.
        setBottomMargin(getResources().getDimensionPixelSize(R.dimen.sticker_panel_height));
        showStickerFragment();
        cropImageView.disableFilterPreview();
        cropImageView.hideIntensitySeekBar();
    }

    /**
     * Each menu switch first hides both fragments and all sub menus, so only the panel the caller
     * then opens is visible.
     */
    private void selectMenu(View menu) {
        hideStickerFragment();
        hideFilterFragment();
        upperMenusLayout.hideSubMenus();

        // The crop view accepts new stickers only while the sticker menu is selected.
        cropImageView.setAddStickerNow(menu == stickerMenu);

        if (selectedMenu != null) {
            selectedMenu.setSelected(false);
            selectedMenu.setEnabled(true);
        }
        selectedMenu = menu;
        if (selectedMenu != null) {
            selectedMenu.setSelected(true);
            selectedMenu.setEnabled(false);
        }
    }

    /**
     * Blocks further tick/fork taps for this item. A full-screen edit view gets back the unchanged
     * input image, the crop view (made invisible by openEditPanelThen) is shown again, and the
     * view is removed after 50 ms for BeautyIntensityFilterView, or on the next post otherwise.
     */
    private void discardEdit() {
        menuApplying = true;
        if (currentMenuItem instanceof SimpleMenuItem) {
            cropImageView.setVisibility(View.VISIBLE);
            try {
                int delay = 0;
                if (currentEditView instanceof BeautyIntensityFilterView) {
                    delay = 50;
                }
                currentEditView.handleThingsBeforeDismiss(currentEditView.getInputImage());
                cropImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentEditView.getParent() != null) {
                            ((ViewGroup) currentEditView.getParent()).removeView(currentEditView);
                        }
                        finishMenuEdit();
                    }
                }, delay);
                // Returning here skips editState.discardChanges; the edit view never wrote into
                // EditState.
                return;
            } catch (Exception e) {
                // If tearing down the edit view throws, the error is logged and the code falls
                // through to the in-view discard below.
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
        // Crop, rotate and adjust items are reverted by EditState from the crop view's state.
        editState.discardChanges(cropImageView);
        finishMenuEdit();
    }

    /**
     * Ignored while an apply or discard is running. Edits in the keys listed in menuTypes ask for
     * confirmation; everything else is discarded at once.
     */
    private void onCancelClick() {
        if (!menuApplying) {
            if (currentMenuItem != null
                    && menuTypes.contains(currentMenuItem.menuKey)
                    && currentEditView.isEdited()) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.alert_cancel_edit_photo_title)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            discardEdit();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                discardEdit();
            }
        }
    }

    /**
     * Shared end of a discard: main menus back, save state refreshed, crop view restored.
     */
    private void finishMenuEdit() {
        showMainMenus();
        updateSaveState();
        cropImageView.restoreAfterEdit();
        // currentMenuItem is cleared inside the runnable, once the action bar starts to come back.
        restoreActionBarThen(new Runnable() {
            @Override
            public void run() {
                upperMenusLayout.hideSubMenus();
                currentMenuItem = null;
            }
        });
    }

    /**
     * Gives the feature name for the applied-feature event. Crop ratio items give "Crop", rotate
     * items give "Rotate", and others give the title string read from English resources, so the
     * name does not depend on the device language.
     */
    private String getCurrentMenuTitle() {
        if (currentMenuItem == null) {
            return "unknown currentEditingMenuInfo";
        } else if (currentMenuItem instanceof CropRatioMenuItem) {  // Crop ratio menu;
            return "Crop";
        } else if (isMenuInList(currentMenuItem)) {
            return "Rotate";
        } else {
            return getLocalizedResources(this, Locale.ENGLISH).getString(currentMenuItem.titleRes);
        }
    }

    /**
     * A rotate item is recognized by its title resource matching any item from
     * EditMenuFactory.getRotateMenus().
     */
    private boolean isMenuInList(MenuItem2 currentMenuItem) {
        for (MenuItem2 rotateMenu : EditMenuFactory.getRotateMenus()) {
            if (rotateMenu.titleRes == currentMenuItem.titleRes) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the configuration before changing the locale, so the activity's own configuration is
     * left as it is; the new context's resources resolve strings in the requested locale.
     */
    Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Ignored while an apply or discard is already running. A full-screen edit view renders its
     * final bitmap, which is pushed into the crop view and into EditState before the view is
     * removed. Other items have their state read from the crop view by EditState.
     */
    private void onApplyClick() {
        if (!menuApplying) {
            menuApplying = true;
            AnalyticsTracker.logEvent("edit_feature_applied", "feature", getCurrentMenuTitle());
            if (currentMenuItem instanceof SimpleMenuItem) {
                Bitmap bitmap = currentEditView.generateFinalImage();

                // BeautyIntensityFilterView is removed after 50 ms; other views are removed on the
                // next post with no delay.
                int delay = 0;
                if (currentEditView instanceof BeautyIntensityFilterView) {
                    delay = 50;
                }
                currentEditView.handleThingsBeforeDismiss(bitmap);
                // For the slim view, the number of operations is logged along with the apply.
                if (currentEditView instanceof BeautySlimView) {
                    AnalyticsTracker.logEvent("edit_slim_operating_times", "count",
                            String.valueOf(((BeautySlimView) currentEditView).getOperationCount()));
                }
                cropImageView.applyEditedBitmap(bitmap, editState, false);
                editState.applyBitmap(bitmap);
                cropImageView.postDelayed(() -> {
                    if (currentEditView != null && currentEditView.getParent() != null) {
                        cropImageView.setVisibility(View.VISIBLE);
                        ((ViewGroup) currentEditView.getParent()).removeView(currentEditView);
                    }
                    finishEditAndRefresh();
                }, delay);
            } else {
                editState.applyChanges(cropImageView);
                finishEditAndRefresh();
            }
        }
    }

    /**
     * Same finishing steps as finishMenuEdit, used after an apply.
     */
    private void finishEditAndRefresh() {
        showMainMenus();
        updateSaveState();
        cropImageView.restoreAfterEdit();
        restoreActionBarThen(() -> {
            upperMenusLayout.hideSubMenus();
            currentMenuItem = null;
        });

    }

    /**
     * The image counts as edited when any edit was applied or any sticker is on it. For example,
     * one sticker and no applied edit still marks it edited.
     */
    private void updateSaveState() {
        if (editState.hasAppliedEdits() || !cropImageView.getStickerInfoList().isEmpty()) {
            cropImageView.markEdited();
        } else {
            cropImageView.markUnedited();
        }
    }

    @Override
    public void onMenuItemClick(View view, final MenuItem2 menuItem) {
        // Debounce: a second tap less than 200 ms after an accepted one is dropped, for example a
        // tap 150 ms later.
        if (SystemClock.elapsedRealtime() - lastMenuClickTime < 200) {
            return;
        }
        // Nothing opens before onImageLoaded has stored a source bitmap.
        if (editState == null || editState.getSourceBitmap() == null) {
            return;
        }
        // Set before the animation step, because openEditPanelThen chooses its path from this
        // item's type.
        currentMenuItem = menuItem;
        if (NewMarkManager.getInstance().hasNewMark(menuItem.menuKey)) {
            if (view instanceof EditMenuBaseView) {
                ((EditMenuBaseView) view).hideNewMark();
            }
            NewMarkManager.getInstance().markItemClicked(menuItem.menuKey);
        }
        // Opening an item re-arms tick/fork, which apply or discard disabled.
        menuApplying = false;
        lastMenuClickTime = SystemClock.elapsedRealtime();
        // Passing false takes the openEditPanelThen path, which hides the main menus before the
        // switch runs.
        runWithMenuAnim(false, new Runnable() {
            @Override
            public void run() {
                // Crop, rotate and flip items turn GPU preview off and adjust items turn it on;
                // full-screen edit views leave the mode unchanged. Ratio picks are saved with
                // saveCropAspect, so showCropMenu reuses the last ratio next time.
                switch (menuItem.menuKey) {
                    case "MENU_CROP":
                        cropImageView.setGpuPreviewMode(false);
                        showCropMenu(menuItem);
                        break;
                    case "MENU_ROTATE":
                        cropImageView.setGpuPreviewMode(false);
                        showRotateMenu(menuItem);
                        break;
                    case "MENU_BRIGHTNESS":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.BRIGHTNESS);
                        break;
                    case "MENU_CONTRAST":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.CONTRAST);
                        break;
                    case "MENU_BLUR":
                        cropImageView.setGpuPreviewMode(true);
                        showMenuView(menuItem, AdjustBlurEditView.class);
                        break;
                    case "MENU_VIGNETTE":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.VIGNETTE);
                        break;
                    case "MENU_SATURATION":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.SATURATION);
                        break;
                    case "MENU_FADE":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.FADE);
                        break;
                    case "MENU_SHARPEN":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.SHARPEN);
                        break;
                    case "MENU_TEMPERATURE":
                        cropImageView.setGpuPreviewMode(true);
                        showAdjustItem(menuItem, AdjustType.WHITE_BALANCE);
                        break;
                    case "MENU_CROP_FREE":
                        cropImageView.setGpuPreviewMode(false);
                        cropImageView.setFixedAspectRatio(false);
                        CropRatioMenuItem cropInfo2 = (CropRatioMenuItem) menuItem;
                        EditMenuFactory.saveCropAspect(cropInfo2.aspectX, cropInfo2.aspectY);
                        break;
                    case "MENU_CROP_DIN":
                    case "MENU_CROP_9_16":
                    case "MENU_CROP_3_4":
                    case "MENU_CROP_16_9":
                    case "MENU_CROP_4_3":
                        cropImageView.setGpuPreviewMode(false);
                        CropRatioMenuItem cropInfo = (CropRatioMenuItem) menuItem;
                        EditMenuFactory.saveCropAspect(cropInfo.aspectX, cropInfo.aspectY);
                        cropImageView.setAspectRatio(cropInfo.aspectX, cropInfo.aspectY);
                        break;
                    case "MENU_ROTATE_LEFT":
                        cropImageView.setGpuPreviewMode(false);
                        // The left rotation is passed as 270 and the right one as 90.
                        rotateBy(270);
                        break;
                    case "MENU_ROTATE_RIGHT":
                        cropImageView.setGpuPreviewMode(false);
                        rotateBy(90);
                        break;
                    case "MENU_ROTATE_HORIZONTAL":
                        cropImageView.setGpuPreviewMode(false);
                        flipHorizontal();
                        break;
                    case "MENU_ROTATE_VERTICAL":
                        cropImageView.setGpuPreviewMode(false);
                        flipVertical();
                        break;
                    case "MENU_SMOOTH":
                        showMenuView(menuItem, SmoothView.class);
                        break;
                    case "MENU_TALLER":
                        showMenuView(menuItem, BeautyTallerEditView.class);
                        break;
                    case "MENU_WHITE":
                        showMenuView(menuItem, WhitenView.class);
                        break;
                    case "MENU_ENLARGE":
                        showMenuView(menuItem, EnlargeEyeView.class);
                        break;
                    case "MENU_FACE_LIFT":
                        showMenuView(menuItem, FaceLiftView.class);
                        break;
                    case "MENU_FRECKLE_REMOVING":
                        showMenuView(menuItem, RemoveFreckleView.class);
                        break;
                    case "MENU_HAIR_COLOR":
                        showMenuView(menuItem, HairColorView.class);
                        break;
                    case "MENU_LIPSTICK":
                        showMenuView(menuItem, LipStickView.class);
                        break;
                    case "MENU_MALE_ABS":
                        showMenuView(menuItem, AbsManStickerEditView.class);
                        break;
                    case "MENU_FEMALE_ABS":
                        showMenuView(menuItem, AbsWomanStickerEditView.class);
                        break;
                    case "MENU_PECS":
                        showMenuView(menuItem, PecsManStickerEditView.class);
                        break;
                    case "MENU_EYE_SHADOW":
                        showMenuView(menuItem, EyeShadowStickerEditView.class);
                        break;
                    case "MENU_EYE_LASH":
                        showMenuView(menuItem, EyeLashStickerEditView.class);
                        break;
                    case "MENU_SLIM":
                        showMenuView(menuItem, BeautySlimView.class);
                        break;
                    case "MENU_SWELL":
                        showMenuView(menuItem, BeautySwellView.class);
                        break;
                    case "MENU_EYEBROW":
                        showMenuView(menuItem, EyebrowStickerEditView.class);
                        break;
                    case "MENU_BLUSH":
                        showMenuView(menuItem, BlushStickerEditView.class);
                        break;
                    case "MENU_CON":
                        showMenuView(menuItem, BeautyPupilEditView.class);
                        break;
                    default:
                        Logger.d("wrong MenuInfo.");
                        break;
                }
            }
        });
    }

    /**
     * Creates the edit view by reflection, so each class needs a public constructor taking a
     * Context. If creating it fails, the method returns after the title update and adds nothing.
     */
    private void showMenuView(MenuItem2 menu, Class<? extends BaseImageEditView> aClass) {
        updateMenuTitle(menu);

        try {
            currentEditView = aClass.getConstructor(Context.class).newInstance(this);
            currentEditView.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view fills the root layout except a bottom margin equal to the main menus' current
        // height.
        params.setMargins(0, 0, 0, mainMenusLayout.getHeight());
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One pixel above the action bar's elevation, so on Lollipop and later the view is
            // drawn over the action bar.
            currentEditView.setElevation(getResources().getDimensionPixelSize(R.dimen.edit_actionbar_elevation) + 1);
        }

        layout.addView(currentEditView, params);
        // The edit view starts from the crop view's origin bitmap.
        currentEditView.setInputImage(cropImageView.getOriginBitmap());

        // After 100 ms the crop view prepares for the edit view and the view plays its action bar
        // animation. When that animation ends, the action bar is moved fully above the screen and
        // the crop view loses its top margin.
        currentEditView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cropImageView.prepareForEditView();
                currentEditView.playCollageActionbarAnim(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBar.setTranslationY(-actionBar.getHeight());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
                        layoutParams.topMargin = 0;
                        cropImageView.setLayoutParams(layoutParams);
                    }
                });
            }
        }, 100);
    }

    /**
     * true restores the action bar before running the action; false hides the main menus and opens
     * the editing panel first.
     */
    private void runWithMenuAnim(boolean isHide, final Runnable action) {
        if (isHide) {
            restoreActionBarThen(action);
        } else {
            openEditPanelThen(action);
        }
    }

    /**
     * If the bar is already at 0 the action runs at once. Otherwise the bar slides from -height to
     * 0 over 200 ms and the action runs at animation start, not at its end.
     */
    public void restoreActionBarThen(final Runnable action) {
        int height = actionBar.getHeight();
        if (0 == actionBar.getTranslationY()) {
            action.run();
        } else {
            ObjectAnimator translateAnim = ObjectAnimator.ofFloat(actionBar, "translationY", -height, 0).setDuration(200);
            translateAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    action.run();
                }
            });
            translateAnim.start();
        }
    }

    /**
     * Hides the main menus in every case. A full-screen edit item hides the crop view and runs at
     * once, leaving the action bar to showMenuView's animation. If the bar is already hidden the
     * action also runs at once; otherwise the bar slides up over 200 ms, the action runs as it
     * starts, and adjust items get filter preview when it ends.
     */
    public void openEditPanelThen(final Runnable action) {
        int height = actionBar.getHeight();
        hideMainMenus();
        if (currentMenuItem instanceof SimpleMenuItem) {
            cropImageView.setVisibility(View.INVISIBLE);
            action.run();
        } else if (actionBar.getTranslationY() == -height) {
            action.run();
        } else {
            ObjectAnimator translateAnim = ObjectAnimator.ofFloat(actionBar, "translationY", 0, -height).setDuration(200);
            translateAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    action.run();
                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (currentMenuItem != null && currentMenuItem instanceof AdjustMenuItem) {
                        cropImageView.enableFilterPreview();
                    }
                }
            });
            translateAnim.start();
        }
    }

    /**
     * Without a previous crop, the last saved ratio is used when it holds two positive values,
     * e.g. {3, 4} gives 3:4; anything else gives a free crop window. With a previous crop, the
     * crop is restored along with its rotation and flips.
     */
    public void showCropMenu(MenuItem2 menu) {
        updateMenuTitle(menu);
        int[] lastCropInfo = EditMenuFactory.loadCropAspect();
        if (editState.cropPoints == null) {
            if (lastCropInfo != null && lastCropInfo.length == 2 && lastCropInfo[0] > 0 && lastCropInfo[1] > 0) {
                cropImageView.setAspectRatio(lastCropInfo[0], lastCropInfo[1]);
            } else {
                cropImageView.setFixedAspectRatio(false);
            }
            cropImageView.resetCropWindow();
        } else {
            cropImageView.restoreCrop(editState.getCropImage(), editState.cropRect, editState.rotation, editState.flipHorizontal, editState.flipVertical);
        }
        cropImageView.setShowCropOverlay(true);
        cropImageView.setEditOverlayVisible(false);
        upperMenusLayout.showCropMenus();
        editState.onCropMenuShown();
    }

    /**
     * Rotation shows neither the crop overlay nor the edit overlay; only the rotate items in the
     * upper bar.
     */
    public void showRotateMenu(MenuItem2 menu) {
        updateMenuTitle(menu);
        cropImageView.setShowCropOverlay(false);
        cropImageView.setEditOverlayVisible(false);
        upperMenusLayout.showRotateMenus();
        editState.onRotateMenuShown();
    }

    public void rotateBy(int toRotate) {
        cropImageView.rotate(toRotate);
    }


    private void flipHorizontal() {
        cropImageView.flipHorizontal();
    }

    private void flipVertical() {
        cropImageView.flipVertical();
    }

    /**
     * The stored value for this adjust type starts both the preview and the upper bar's value, so
     * reopening an adjust shows the last value. The type is recorded in EditState as the current
     * one.
     */
    private void showAdjustItem(MenuItem2 menu, AdjustType adjust) {
        int newProgress = editState.getAdjustValue(adjust);
        cropImageView.setAdjustFilter(adjust, newProgress);
        cropImageView.setEditOverlayVisible(false);
        editState.setCurrentAdjust(adjust);

        updateMenuTitle(menu);
        upperMenusLayout.showAdjustValue((AdjustMenuItem) menu, newProgress);
    }

    /**
     * The guide button is visible only for items that report a range; otherwise it is made
     * invisible, keeping its space.
     */
    private void updateMenuTitle(MenuItem2 menu) {
        editingMenuTitle.setText(getString(menu.titleRes));
        if (menu.hasRange()) {
            guideButton.setVisibility(View.VISIBLE);
            guideButton.setOnClickListener(view -> showGuideDialog(menu.rangeMin, menu.rangeMax, menu.rangeDefault));
        } else {
            guideButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showMainMenus() {
        showMainMenusAnim();
    }

    /**
     * Runs only when the editing layout is not yet visible, so a repeat call while editing does
     * nothing. The main menus slide out (0 to 1) while the editing layout slides in (-1 to 0). The
     * editing layout becomes visible when the animation starts and the main menus become GONE when
     * it ends.
     */
    private void hideMainMenus() {
        if (editingMenuLayout.getVisibility() != View.VISIBLE) {
            Animation slideOut = SlideAnimations.createVerticalSlideBetween(0, 1, 200);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    editingMenuLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainMenusLayout.setVisibility(View.GONE);
                    mainMenusLayout.clearAnimation();
                    editingMenuLayout.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation slideIn = SlideAnimations.createVerticalSlideBetween(-1, 0, 200);

            // Any running animation on both layouts is cleared before the new pair starts.
            mainMenusLayout.clearAnimation();
            editingMenuLayout.clearAnimation();
            mainMenusLayout.startAnimation(slideOut);
            editingMenuLayout.startAnimation(slideIn);
        }
    }

    /**
     * Reverse of hideMainMenus, run only while the main menus are hidden. At start the main menus
     * become visible, GPU preview is switched on and new marks are checked again; at end the
     * editing layout becomes GONE.
     */
    private void showMainMenusAnim() {
        if (mainMenusLayout.getVisibility() != View.VISIBLE) {
            Animation slideIn = SlideAnimations.createSlideBetween(1, 0, 200);
            Animation slideOut = SlideAnimations.createSlideBetween(0, -1, 200);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mainMenusLayout.setVisibility(View.VISIBLE);
                    cropImageView.setGpuPreviewMode(true);
                    resetMenus();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editingMenuLayout.setVisibility(View.GONE);
                    mainMenusLayout.clearAnimation();
                    editingMenuLayout.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mainMenusLayout.clearAnimation();
            editingMenuLayout.clearAnimation();
            mainMenusLayout.startAnimation(slideIn);
            editingMenuLayout.startAnimation(slideOut);
        }
    }

    private void resetMenus() {
        initMenuTypes();
    }

    private void startUpperAnimation(Animation animation) {
        upperMenusLayout.startAnimation(animation);
    }

    /**
     * Adjust seek bar from the upper menu bar; the value goes live into the preview. A value of 0
     * marks the image unedited, any other value marks it edited.
     */
    @Override
    public void onProgressChanged(int value, float intensity) {
        cropImageView.setAdjustProgress(value);
        if (value == 0) {
            cropImageView.markUnedited();
        } else {
            cropImageView.markEdited();
        }
    }

    @Override
    public void getProgressOnActionUp(int value, float intensity) {
        // The value is passed to setBeauty only when the finger is lifted.
        cropImageView.setBeauty(value);
    }

    @Override
    public void getProgressOnFinally(int value, float intensity) {
    }

    /**
     * Filter intensity bar on the crop view. Dragging changes intensity live, but the value is
     * stored in EditState only on release. For example, releasing at 60 stores 60, which
     * onFilterSelected and toggleFilterIntensity read back later.
     */
    private CustomSeekBar.OnSeekBarChangeListener seekBarListener = new CustomSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(int value, float intensity) {
            cropImageView.setMagicFilterIntensity(intensity);
        }

        @Override
        public void getProgressOnActionUp(int value, float intensity) {
            editState.setFilterValue(value);
        }

        @Override
        public void getProgressOnFinally(int value, float intensity) {
        }
    };

    /**
     * The first call creates the list, preselecting the pending filter's name, and commits it on a
     * 20 ms post allowing state loss. Later calls show the existing fragment and scroll to the
     * current filter.
     */
    private void showFilterFragment() {
        FilterListFragment filterListFragment = findFilterFragment();
        if (filterListFragment == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            FilterInfo pendingFilter = getPendingFilter();
            filterListFragment = FilterListFragment.newInstance(pendingFilter != null ? pendingFilter.getName() : null, 2);
            transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.slide_to_bottom)
                    .replace(R.id.filter_container, filterListFragment,
                            "fragment_filter_tag");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transaction.commitAllowingStateLoss();
                }
            }, 20);
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_bottom, R.anim.slide_to_bottom).show(filterListFragment).commitAllowingStateLoss();
            if (editState.getFilterInfo() != null) {
                filterListFragment.scrollToFilter(editState.getFilterInfo());
            }
        }

        // The container is made visible in both cases; hideFilterFragment sets it back to GONE.
        findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
    }

    private FilterListFragment findFilterFragment() {
        return (FilterListFragment) getSupportFragmentManager().findFragmentByTag("fragment_filter_tag");
    }

    private StickerFragment findStickerFragment() {
        return (StickerFragment) getSupportFragmentManager().findFragmentByTag("fragment_sticker_tag");
    }

    private void hideFilterFragment() {
        FilterListFragment fragment = findFilterFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        findViewById(R.id.filter_container).setVisibility(View.GONE);
    }

    private void showStickerFragment() {
        StickerFragment fragment = findStickerFragment();
        if (fragment == null) {
            fragment = StickerFragment.newInstance(false, 1, getPendingSticker());
            // commitNow adds the fragment at once, so findStickerFragment finds it right after
            // this call.
            getSupportFragmentManager().beginTransaction().add(R.id.sticker_container, fragment, "fragment_sticker_tag").commitNow();
        } else {
            getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
        }
    }

    private void hideStickerFragment() {
        StickerFragment fragment = findStickerFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Only collapses the category panel of an existing sticker fragment; without one nothing
     * happens.
     */
    private void onStickerDone() {
        StickerFragment stickerFragment = findStickerFragment();
        if (stickerFragment != null) {
            stickerFragment.setCategoryVisible(false);
        }
    }

    /**
     * Layout params are reassigned only when the margin changes, so an unchanged margin causes no
     * new layout.
     */
    private void setBottomMargin(int margin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
        if (layoutParams.bottomMargin != margin) {
            layoutParams.bottomMargin = margin;
            cropImageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only one save runs, and only once an image is loaded.
     */
    private void saveEdits() {
        if (editState != null && editState.getSourceBitmap() != null && !saving) {
            AnalyticsTracker.logEvent("edit_save");
            EventLogger.logEvent("edit_save");

            List<String> stickerNameList = cropImageView.getStickerNameList();
            if (stickerNameList.size() > 0) {
                AnalyticsTracker.logEvent("edit_save_sticker", "stickersName", stickerNameList.toString());
            }
            if (editState.getFilterInfo() != null) {
                AnalyticsTracker.logEvent("edit_save_filter", "filterName", editState.getFilterInfo().getName());
            }

            saving = true;
            cropImageView.prepareForSave();
            // Stickers are stored with the width and height of the container they were placed in.
            editState.setOverlays(cropImageView.getStickerInfoList(),
                    cropImageView.getStickerContainerWidth(),
                    cropImageView.getStickerContainerHeight());

            // A GPU view that prepareForSave has shown again gets its surface in the next layout
            // pass, so the read-back waits for it.
            cropImageView.post(() -> SavePhotoActivity.launch(this, cropImageView, editState.renderPreview(cropImageView,
                    cropImageView.getGpuImageView()), getIntent().getBooleanExtra("intent_extra_edit_photo_from_key", false)));

            // The activity finishes with RESULT_OK one second later, after the posted launch above
            // has run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, null);
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only with no applied edits, no unsaved changes and no stickers; otherwise
        // a confirmation dialog decides.
        if (!editState.hasAppliedEdits()
                && !editState.hasUnsavedChanges()
                && cropImageView.getStickerInfoList().isEmpty()) {
            super.onBackPressed();
        } else {
            // The negative button keeps the user on this screen. Only the positive button exits.
            DialogBuilder.create(EditPhotoActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert_Self).setTitle(getString(R.string.alert_cancel_edit_photo_title)).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(getString(R.string.alert_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            }).build().show();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending store item is applied only on the resume that follows its arrival; after a
        // pause it is dropped.
        pendingItem = null;
        cropImageView.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Stats are reported before EditState is released. Removing the handler callbacks stops
        // delayed steps such as the posted finish() or fragment commit from running after destroy.
        reportSwipeStats();
        editState.release();
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Bucket labels: 1 gives "1", 50 gives start 46 and end 50, so "46-50", and 51 gives "50+".
     * The ads count is added only when above 0.
     */
    private void reportSwipeStats() {
        if (swipedCount > 0) {
            String res;
            if (swipedCount == 1) {
                res = "1";
            } else if (swipedCount > 50) {
                res = "50+";

            } else {
                // Buckets of five above one: 3 gives start 1, which is bumped to 2, and end 5, so
                // "2-5". 7 gives start 6 and end 10, so "6-10", and 10 stays in "6-10".
                int start = (swipedCount - 1) / 5 * 5 + 1;
                if (start == 1) {
                    start = 2;
                }
                int end = ((swipedCount - 1) / 5 + 1) * 5;
                res = start + "-" + end;
            }

            Map<String, String> params = new HashMap<>();
            params.put("SwipedNum", res);
            if (adsShowCount > 0) {
                params.put("AdsShowNum", "" + adsShowCount);
            }
            AnalyticsTracker.logEvent("photo_view_swiped", params);
        }
    }

    @Override
    public void onStickerSelected(Bitmap bitmap, String path, String sticker) {
        cropImageView.addSticker(bitmap, path, sticker);
    }

    /**
     * Re-tapping the current filter toggles the intensity bar: from NONE to ON shows it, from ON
     * to NONE hides it. A different filter resets the state to NONE. A store tile opens the store;
     * otherwise the filter is applied at its stored value, or with the default when the value is
     * -1.
     */
    @Override
    public void onFilterSelected(FilterInfo filterInfo, boolean fromStore) {
        if (editState.getFilterInfo() != null && editState.getFilterInfo().equals(filterInfo)) {
            if (filterState == FILTER_STATE_NONE) {
                filterState = FILTER_STATE_ON;
                toggleFilterIntensity(filterInfo, true);
            } else if (filterState == FILTER_STATE_ON) {
                filterState = FILTER_STATE_NONE;
                toggleFilterIntensity(filterInfo, false);
            }
        } else {
            filterState = FILTER_STATE_NONE;
            if (fromStore) {
                openFilterStore();
            } else {
                editState.setFilterInfo(filterInfo);
                int filterValue = editState.getFilterValue(filterInfo);
                if (filterValue != -1) {
                    cropImageView.applyMagicFilter(filterInfo, filterValue);
                } else {
                    cropImageView.setCurrentMagicFilter(filterInfo);
                }
                cropImageView.hideIntensitySeekBar();
            }
        }
    }

    /**
     * With no stored value (-1) the intensity bar shows 100.
     */
    public void toggleFilterIntensity(FilterInfo filterInfo, boolean isEditOn) {
        if (isEditOn) {
            cropImageView.showIntensitySeekBar();
            int filterValue = editState.getFilterValue(filterInfo);
            cropImageView.setIntensityProgress(100, filterValue == -1 ? 100 : filterValue);
        } else {
            cropImageView.hideIntensitySeekBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Store items read in onCreate or onNewIntent are applied here.
        applyPendingItem();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logEvent("primary_activities_open", "activityName", getClass().getSimpleName());
    }

    /**
     * Opens the store on its filter tab.
     */
    private void openFilterStore() {
        Intent i = new Intent(this, StoreActivity.class);
        i.putExtra("intent_key_default_tab", "tab_filter");
        i.putExtra("entry_from", 1);
        startActivity(i);
    }

    /**
     * Without the extra, any earlier pending item is kept.
     */
    private void readApplyItem(Intent intent) {
        if (intent.hasExtra("apply_store_item")) {
            pendingItem = intent.getParcelableExtra("apply_store_item");
        }
    }

    private void applyPendingItem() {
        if (pendingItem != null) {
            if (pendingItem instanceof FilterInfo) {
                applyFilterItem((FilterInfo) pendingItem);
            } else if (pendingItem instanceof StickerGroup) {
                applyStickerItem((StickerGroup) pendingItem);
            }
        }
    }

    private void applyFilterItem(FilterInfo filterInfo) {
        FilterListFragment fragment = findFilterFragment();
        // When the list is missing, or hidden, the filter menu opens instead and preselects
        // the pending filter. Otherwise the filter is applied and selected directly.
        if (fragment == null || fragment.isHidden()) {
            showFilterMenu();
        } else {
            onFilterSelected(filterInfo, false);
            fragment.scrollToFilter(filterInfo);
        }
        // Logged whichever path was taken.
        AnalyticsTracker.logEvent("apply_clicked", "filter", filterInfo.getName());
    }

    private void applyStickerItem(StickerGroup group) {
        StickerFragment fragment = findStickerFragment();
        // When the fragment is missing, or hidden, the sticker menu opens with the pending
        // group. Otherwise the group is selected directly.
        if (fragment == null || fragment.isHidden()) {
            showStickerMenu();
        } else {
            fragment.selectGroup(group);
        }
        AnalyticsTracker.logEvent("apply_clicked", "sticker", group.getName());
    }


    /**
     * instanceof already fails on null, so a null pendingItem gives null.
     */
    private FilterInfo getPendingFilter() {
        return pendingItem != null && pendingItem instanceof FilterInfo ? (FilterInfo) pendingItem : null;
    }

    private StickerGroup getPendingSticker() {
        return pendingItem != null && pendingItem instanceof StickerGroup ? (StickerGroup) pendingItem : null;
    }

    /**
     * Cancel, focus change, move and click on a sticker need no action here; only touch-down is
     * handled, in onDown.
     */
    @Override
    public void selectCancel() {
    }

    @Override
    public void onFocusChange(StickerItem newFocus, StickerItem oldFocus) {
    }

    /**
     * Touching a sticker while another menu is selected switches to the sticker menu; with the
     * sticker menu already selected it collapses the categories.
     */
    @Override
    public void onDown(StickerItem stickerItem) {
        if (selectedMenu != stickerMenu) {
            showStickerMenu();
        } else {
            onStickerDone();
        }
    }

    @Override
    public void onMove(StickerItem stickerItem) {
    }

    @Override
    public void onClick(StickerItem stickerItem) {
    }


}
