/*
 * Hosts the home screen: a PullToZoomRecyclerView filled by HomeAdapter, a banner image in the
 * zoom header, and a navigation bar that fades between transparent and white as scrolling crosses
 * a threshold. The remote layoutStyle value sets the header height and ad handling: 1 adds an
 * express ad header view, 2 uses a 170dp header and asks the adapter about a feature ad. Callbacks
 * from the adapters (onPositionChanged, onFeatureClicked, onStateRestored, onStickerSelected)
 * become Activity launches with extras. The host's show() and hide() calls drive adapter refreshes
 * and a single interstitial. It is loaded when shown, revealed after a delay through handler, and
 * cancelled by hide(). The state is tracked by interstitialAd and adShown.
 */
package com.lantavel.colorcam.home;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.tormerio.keyboardutils.config.AdConfigProvider;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.fragment.KeyHandlingFragment;
import com.lantavel.colorcam.listener.PositionListener;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.settings.SettingsActivity;
import com.lantavel.colorcam.store.activity.StoreActivity;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter;
import com.lantavel.colorcam.utils.AutoPilotUtils;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.utils.ConfigValueUtils;
import com.lantavel.colorcam.utils.HalfScreenAdConfig;
import com.lantavel.colorcam.utils.HomePolicy;
import com.lantavel.colorcam.utils.ScreenLockerAlertUtil;
import com.lantavel.colorcam.widget.TintableImageButton;
import com.lantavel.colorcam.widget.pulltozoom.PullToZoomRecyclerView;
import com.lantavel.colorcam.zodiac.SelectZodiacActivity;
import com.lantavel.colorcam.zodiac.ZodiacFortuneActivity;
import com.tormerio.commons.config.HSConfig;
import com.kc.analytics.AnalyticsTracker;
import com.tormerio.keyboardutils.dialog.NativeAdDialog;

public class HomeFragment extends KeyHandlingFragment implements PositionListener, HomeAdapter.PositionListener, HomeAdapter.StateListener, LiveStickerAdapter.LiveStickerListener {
    private HomeAdapter homeAdapter;
    private PullToZoomRecyclerView recyclerView;
    /**
     * The tint currently applied to the navigation bar. The scroll listener checks it so a fade
     * starts only when the offset crosses the threshold, not on every scroll event.
     */
    private int headerMode = USUAL_MODE;
    private final static int HEADER_MODE = 1;
    private final static int USUAL_MODE = 2;
    private double flatStyle = 0;
    /**
     * Runs the delayed interstitial show. hide() removes all its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Remote ad-position value, read in onCreateView. 1 means an express ad header view, 2 means a
     * 170dp header with the adapter's feature ad, and any other value gives a header 40% of the
     * screen height.
     */
    private double layoutStyle = 0;
    /**
     * Non-null from the moment a dialog is configured until it is dismissed.
     * loadInterstitialIfNeeded builds a new one only while this is null.
     */
    private NativeAdDialog interstitialAd;
    /**
     * Becomes true when the interstitial is shown. After that, show() no longer tries to load one
     * for this fragment instance.
     */
    private boolean adShown;
    /**
     * Only created when layoutStyle is 1. show() checks for null before using it.
     */
    private net.vallara.ads.expressad.ExpressAdView headerAd;
    /**
     * Refreshes adapter item 5 when a new mark is clicked. It is registered in onCreate() and
     * removed in onDestroy(), so keep those two calls paired.
     */
    private NotificationObserver notificationListener = new NotificationObserver() {
        @Override
        public void onReceive(String s, DataBundle bundle) {
            if ("notification_new_mark_clicked".equals(s)) {
                homeAdapter.refreshFunctionItem(5);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationCenter.addObserver("notification_new_mark_clicked", notificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_activity, container, false);

        recyclerView = (PullToZoomRecyclerView) view.findViewById(R.id.home_recyclerView);
        // This fragment is passed as all four listeners, so the adapter's callbacks arrive at the
        // methods below.
        homeAdapter = new HomeAdapter(getActivity(), this, this, this, this);

        ImageView zoomImageView = (ImageView) recyclerView.getZoomView();

        layoutStyle = ConfigValueUtils.getHomeAdPosition();
        // flatStyle is 1 when HomePolicy.shouldOpenHome() is true, and that blocks the
        // interstitial in show().
        flatStyle = HomePolicy.shouldOpenHome() ? 1 : 0;
        if (layoutStyle == 1) {
            // The "HeadPage" placement becomes the recycler's header view. Callback b logs an
            // ad_showed event; callback a does nothing.
            headerAd = new net.vallara.ads.expressad.ExpressAdView(getContext(), "HeadPage");
            recyclerView.setHeaderView(headerAd);
            headerAd.setExpressAdViewListener(new net.vallara.ads.expressad.ExpressAdView.ExpressAdViewListener() {
                @Override
                public void b(net.vallara.ads.expressad.ExpressAdView d) {
                    AutoPilotUtils.logEvent("topic-1512025243205", "ad_showed");
                }

                @Override
                public void a(net.vallara.ads.expressad.ExpressAdView d) {

                }


            });
        }

        // Tapping the banner opens the store on its live sticker tab, which is entry 0 in
        // openStore.
        zoomImageView.setOnClickListener(v -> openStore(0));
        // The banner URL comes from remote config under Application/Home/BannerURL and is cached
        // in memory and on disk.
        ImageLoader.getInstance().displayImage(HSConfig.getString("Application", "Home", "BannerURL"), zoomImageView, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
        recyclerView.setAdapterAndLayoutManager(homeAdapter, new GridLayoutManager(getActivity(), 1));
        // Header height is 170dp for layoutStyle 2 and 40% of the screen height otherwise. For
        // example, a 2000px-tall screen gives an 800px header.
        if (layoutStyle == 2) {
            recyclerView.setHeaderLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics())));
        } else {
            recyclerView.setHeaderLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenHeight() * 0.4)));
        }

        // Scroll offset past which the navigation bar turns opaque
        final double threshold = DisplayUtils.getScreenHeight() * .32;

        final View navigationBar = view.findViewById(R.id.rl_navigation);
        final TextView prefixTextView = (TextView) view.findViewById(R.id.tv_prefix);
        final TextView postfixTextView = (TextView) view.findViewById(R.id.tv_postfix);
        final TintableImageButton settingButton = (TintableImageButton) view.findViewById(R.id.iv_setting);
        final TintableImageButton cameraButton = (TintableImageButton) view.findViewById(R.id.iv_camera);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(canvas, parent, state);

            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the child for which parent.getChildAdapterPosition returns 1 gets a negative top offset, so it is
                // drawn pulled up over the header.
                if (parent.getChildAdapterPosition(view) == 1) {
                    int offset;
                    // The pull-up amount depends on the style flags. Flat style uses the shadow
                    // height plus the corner radius, and 70dp more for layoutStyle 2. Simple style
                    // uses 96dp. Otherwise it is 6.5% of the screen height when layoutStyle is 1
                    // and 10% when it is not, so a 2000px screen gives -130 or -200.
                    boolean isFlat = getResources().getBoolean(R.bool.home_use_flat_style_function_frag);
                    boolean isSimple =  getResources().getBoolean(R.bool.home_use_simple_style_function_frag);
                    if (isFlat) {

                        offset = 0 - (getResources().getDimensionPixelSize(R.dimen.home_function_frag_shadow_height) + getResources().getDimensionPixelSize(R.dimen.home_function_frag_corner_radius));
                        if (layoutStyle == 2f) {
                            offset = offset - (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
                        }
                    } else if (isSimple) {
                        offset = - DisplayUtils.dpToPx(96);

                    } else {
                        offset = (int) (-DisplayUtils.getScreenHeight() * (layoutStyle == 1f ? 0.065f : 0.1f));
                    }

                    outRect.set(0, offset, 0, 0);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // On a 2000px screen the threshold is 640px. At offset 700 the bar fades to white
                // once and headerMode becomes HEADER_MODE. Going back below 640 fades it out once.
                if (recyclerView.computeVerticalScrollOffset() >= threshold && headerMode != HEADER_MODE) {
                    fadeTint(false);
                    headerMode = HEADER_MODE;
                } else if (recyclerView.computeVerticalScrollOffset() < threshold && headerMode != USUAL_MODE) {
                    headerMode = USUAL_MODE;
                    fadeTint(true);
                }
            }

            // Over 500ms, animates value from 0 to 255 when leaving usual mode, or the reverse
            // when returning. The bar background is white with alpha value, and the text and icons
            // are the gray 255 - value, so they run from white at 0 to black at 255.
            private void fadeTint(boolean isUsual) {
                ValueAnimator animator;
                if (!isUsual) {
                    animator = ValueAnimator.ofInt(0, 255);
                } else {
                    animator = ValueAnimator.ofInt(255, 0);
                }
                animator.addUpdateListener(valueAnimator -> {
                    int value = (int) valueAnimator.getAnimatedValue();
                    navigationBar.setBackgroundColor(Color.argb(value, 255, 255, 255));

                    int color = Color.argb(255, 255 - value, 255 - value, 255 - value);
                    prefixTextView.setTextColor(color);
                    postfixTextView.setTextColor(color);
                    settingButton.setColorFilter(color);
                    cameraButton.setColorFilter(color);
                });
                animator.setDuration(500);
                animator.start();
            }
        });

        settingButton.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // These flags bring an existing settings activity to the front instead of stacking a
            // new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            AnalyticsTracker.logEvent("camera_settings_clicked");
        });

        cameraButton.setOnClickListener(view12 -> {
            Intent intent1 = new Intent(getActivity(), MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
            AnalyticsTracker.logEvent("home_icon_camera_clicked","icon_clicked");
        });

        // The top camera button stays only when the home_use_top_camer_btn resource is true.
        if (!getContext().getResources().getBoolean(R.bool.home_use_top_camer_btn)) {
            cameraButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is released while the view still exists, before the superclass tears it
        // down.
        homeAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer added in onCreate, so notifications stop reaching a destroyed
        // fragment.
        NotificationCenter.removeObserver("notification_new_mark_clicked", notificationListener);
    }


    private void loadInterstitialIfNeeded() {
        // A dialog is built only when the remote flag is on, none has been shown, none is pending,
        // and ScreenLockerAlertUtil.showAlert() returns false. Short-circuiting means showAlert is
        // only called once the earlier checks pass.
        if (isInterstitialEnabled() && !adShown && interstitialAd == null && !ScreenLockerAlertUtil.showAlert())
        {
            // Load start time. onAdReady subtracts the load time from the target delay.
            final long t = System.currentTimeMillis();
            interstitialAd = new NativeAdDialog(getActivity());
            interstitialAd.configure(HalfScreenAdConfig.getHomePagePlacement(), new NativeAdDialog.Callback() {
                @Override
                public void onDismissed() {
                    // Clearing the field lets a later show() build a new dialog, as long as none
                    // has been shown yet.
                    interstitialAd = null;
                }

                @Override
                public void onAdReady() {
                    // The ad is shown only if the fragment is visible to the user and no
                    // interstitial has been shown yet.
                    if (getUserVisibleHint() && !adShown) {
                        long delta = System.currentTimeMillis() - t;
                        // With a 600ms target and a load time of 250ms, the dialog appears 350ms
                        // later. A load time of 900ms gives -300, which showInterstitialDelayed
                        // clamps to 0.
                        long delay = getInterstitialDelay() - delta;
                        showInterstitialDelayed(delay);
                    }
                }
            }, AdConfigProvider.getInstance().getConfig());
        }
    }

    private long getInterstitialDelay() {
        // The delay is 600ms when sticker, filter or live_sticker has new-mark elements, and 300ms
        // otherwise.
        if (CameraNewMarkUtil.hasNewMarkElements("sticker") || CameraNewMarkUtil.hasNewMarkElements("filter") || CameraNewMarkUtil.hasNewMarkElements("live_sticker") ) {
            return 600;
        }
        return 300;
    }

    @Override
    public void onPositionChanged(int position) {
        // Case 0 has no break. After logging, it falls through and opens the store with position
        // 0.
        switch (position) {
            case 0:
                AutoPilotUtils.logEvent("topic-1510646920296", "name_click");
            case 1:
            case 2:
            case 6:
                // openStore sets a tab for 0, 1 and 2. Position 6 goes to its default branch,
                // which logs and starts the store with no tab extra.
                openStore(position);
                break;
            case 3:
                openZodiac();
                break;
            case 4:
                openGallery();
                break;
            case 5:
                // The edit tab defaults to 7, which "adjust" and any unrecognised value keep. The
                // config default "filter" gives tab 0.
                int editTab = 7;
                AnalyticsTracker.logEvent("home_icon_edit_click");
                String defaultEditPage = HSConfig.optString("filter", "Application", "DefaultEditPage");
                switch (defaultEditPage) {
                    case "sticker":
                        editTab = 6;
                        break;
                    case "face":
                        editTab = 8;
                        break;
                    case "body":
                        editTab = 9;
                        break;
                    case "adjust":
                        break;
                    case "beauty":
                        editTab = 1;
                        break;
                    case "filter":
                        editTab = 0;
                        break;
                    default:
                        break;
                }

                openAlbum(editTab, true);
                break;
            case 7:
                openCollage();
                break;
            case 8:
                AnalyticsTracker.logEvent("home_icon_camera_click");
                // getActivity() must return a MainActivity here, or the cast throws ClassCastException.
                MainActivity activity = (MainActivity) getActivity();
                activity.navigateToPage(1, "icon_clicked");
                break;
            case 9:
                AnalyticsTracker.logEvent("home_icon_beauty_click");
                openAlbum(1, true);
                break;
        }
    }

    private void openZodiac() {
        // With a saved zodiac, the fortune screen opens with that zodiac's index. Otherwise the
        // zodiac selection screen opens first.
        if (ZodiacHelper.hasSelectedZodiac()) {
            Intent intent = new Intent(getActivity(), ZodiacFortuneActivity.class);
            intent.putExtra("zodiac_number", ZodiacHelper.getSelectedZodiac().getIndex());
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), SelectZodiacActivity.class));
        }
    }

    private void openStore(int entryPosition) {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        // Every store launch from here asks for both the entry ad and the interstitial entry ad.
        intent.putExtra("extra_show_entry_ad", true);
        intent.putExtra("extra_show_interstitial_entry_ad", true);
        switch (entryPosition) {
            case 0:
                intent.putExtra("intent_key_default_tab", "tab_live_sticker");
                intent.putExtra("entry_from", 2);
                AnalyticsTracker.logEvent("home_icon_effect_click");
                break;
            case 2:
                intent.putExtra("intent_key_default_tab", "tab_filter");
                intent.putExtra("entry_from", 2);
                break;
            case 1:
                intent.putExtra("intent_key_default_tab", "tab_sticker");
                intent.putExtra("entry_from", 2);
                AnalyticsTracker.logEvent("home_icon_sticker_clicked");
                break;
            // Any other entry still starts the store, without a default tab or entry_from.
            default:
                Logger.d("wrong entry num.");
                break;
        }
        startActivity(intent);
    }

    private void openAlbum(int tab, boolean showInterstitial) {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        // Opens the album to pick one photo without returning data. The tab is sent as
        // intent_extra_edit_tab, and onFeatureClicked uses its feature code as this tab.
        intent.putExtra("intent_extra_album_select_a_photo", true);
        intent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
        intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        intent.putExtra("intent_extra_edit_tab", tab);
        intent.putExtra("extra_show_interstitial_entry_ad", showInterstitial);
        startActivity(intent);
    }

    private void openCollage() {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        // Opens the album in compound-photo mode, marked as coming from home.
        intent.putExtra("intent_extra_album_compound_photo", true);
        intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        intent.putExtra("extra_show_interstitial_entry_ad", true);
        startActivity(intent);
        AnalyticsTracker.logEvent("home_icon_collage_clicked");
    }

    private void openGallery() {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        intent.putExtra("extra_show_interstitial_entry_ad", true);
        intent.putExtra("extra_show_entry_ad", true);
        AnalyticsTracker.logEvent("home_icon_gallery_clicked");
        startActivity(intent);
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
        // Returns false, so this fragment consumes no key events.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The quit reason is logged before the Activity handles the back press.
        String endReason = "back";
        AnalyticsTracker.logEvent("app_quit_way", "app_quit_way", endReason);
        getActivity().onBackPressed();
    }

    @Override
    public void show() {
        super.show();
        // In layoutStyle 1, a() is called on the header ad each time the page is shown, and the
        // header is resized to the screen width by 350dp.
        if (layoutStyle == 1 && headerAd != null) {
            headerAd.a();
            recyclerView.setHeaderViewSize(getResources().getDisplayMetrics().widthPixels, (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics()));
        }
        // The && order means destroyFeatureAd is called only in layoutStyle 2. The header shrinks
        // to 170dp and the event is logged only when it returns true and the fragment is still
        // added.
        if (layoutStyle == 2f && homeAdapter.destroyFeatureAd() && isAdded()) {
            recyclerView.setHeaderViewSize(getResources().getDisplayMetrics().widthPixels, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics()));
            AutoPilotUtils.logEvent("topic-1512025243205", "ad_showed");
        }
        // A pending data change becomes a refresh request and the flag is cleared before
        // resumeRefresh runs.
        if (homeAdapter != null && homeAdapter.isDataChanged()) {
            homeAdapter.setNeedsRefresh(true);
            homeAdapter.setDataChanged(false);
        }
        if (homeAdapter != null) {
            homeAdapter.resumeRefresh();
        }
        AnalyticsTracker.logEvent("home_page_showed");
        // When flatStyle is 1 the interstitial is never loaded. Once adShown is true it is not
        // loaded again.
        if (!adShown && flatStyle == 0) {
            loadInterstitialIfNeeded();
        }
        if (homeAdapter != null) {
            // The whole list is rebound each time the page is shown.
            homeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Clearing every pending callback stops an interstitial posted before hide() from
        // appearing after the page is hidden.
        handler.removeCallbacksAndMessages(null);
    }

    private void showInterstitialDelayed(long delay) {
        // A negative delay, meaning the load took longer than the target, becomes 0 so the dialog
        // shows at once.
        if (delay < 0) {
            delay = 0;
        }
        handler.postDelayed(() -> {
            // The dialog may have been dismissed, and the field cleared, before this runs. It is
            // detached from any current parent before showDialog.
            if (interstitialAd != null) {
                if (interstitialAd.getParent() != null) {
                    ((ViewGroup) interstitialAd.getParent()).removeView(interstitialAd);
                }
                interstitialAd.showDialog();
                AutoPilotUtils.logEvent("topic-1512014850558", "ad_showed");
                // From here on, show() makes no further loads for this fragment.
                adShown = true;
            }

        }, delay);
    }

    private boolean isInterstitialEnabled() {
        // If the remote flag is missing, interstitials stay off.
        return HSConfig.optBoolean(false, "Application", "Ads", "HomePage", "IsEnable");
    }

    @Override
    public void onStateRestored(Parcelable state) {
        // Opens the album to pick one photo and passes the restored parcelable as
        // apply_store_item.
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("apply_store_item", state);
        intent.putExtra("intent_extra_album_select_a_photo", true);
        intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        intent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
        startActivity(intent);
    }

    @Override
    public void onFeatureClicked(int featureCode) {
        String name;
        // Feature codes from FeatureAdapter are turned into analytics names, and other codes are
        // logged as "unknown". The code then becomes the album's edit tab, with no interstitial.
        // Example: the key 5 tile sends 12, which logs "slim" and opens tab 12.
        switch (featureCode) {
            case 12:
                name = "slim";
                break;
            case 13:
                name = "sexy";
                break;
            case 4:
                name = "hair_dye";
                break;
            case 5:
                name = "pupil";
                break;
            case 3:
                name = "female_abs";
                break;
            case 2:
                name = "male_abs";
                break;
            case 8:
                name = "facelift";
                break;
            default:
                name = "unknown";
                break;
        }
        AnalyticsTracker.logEvent("hot_feature_clicked", "name", name);
        openAlbum(featureCode, false);
    }

    @Override
    public void onStickerSelected(LiveSticker sticker) {
        Logger.log("home new hot onLiveStickerApply : " + sticker.getName());
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("apply_store_item", sticker);
        // CLEAR_TOP reuses a running MainActivity and closes the activities above it, so the
        // sticker is applied there.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
