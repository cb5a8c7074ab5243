/*
 * Builds the photo collage screen. The photo list comes in with the launching Intent, and
 * templates for that photo count are loaded. The first template is laid out in the PuzzleView, and
 * each photo is decoded asynchronously and added as a piece. The settings fragment and the
 * template, ratio and edit-menu adapters call back through the listener interfaces this activity
 * implements, which changes the layout, the view size or the current piece. selectedTemplate and
 * selectedRatio hold the current choices so saving can log them, and replacing a piece goes
 * through the album and back with request code 1.
 */
package com.lantavel.colorcam.collage.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.SavePhotoActivity;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.album.model.MediaItem;
import com.lantavel.colorcam.collage.adapter.PieceAdapter;
import com.lantavel.colorcam.collage.adapter.RatioAdapter;
import com.lantavel.colorcam.collage.adapter.TemplateAdapter;
import com.lantavel.colorcam.collage.logic.RatioProvider;
import com.lantavel.colorcam.collage.logic.TemplateLoader;
import com.lantavel.colorcam.collage.model.EditMenuItem;
import com.lantavel.colorcam.collage.model.RatioItem;
import com.lantavel.colorcam.collage.model.Shape;
import com.lantavel.colorcam.collage.model.Template;
import com.lantavel.colorcam.collage.params.CollageParamsFragment;
import com.lantavel.colorcam.dialog.DialogBuilder;
import com.lantavel.colorcam.layout.ImageItem;
import com.lantavel.colorcam.layout.PolygonLayout;
import com.lantavel.colorcam.layout.PuzzleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollageActivity extends com.tormerio.app.framework.activity.BaseAppCompatActivity implements View.OnClickListener, PieceAdapter.OnPieceClickListener, RatioAdapter.OnRatioSelectedListener, TemplateAdapter.OnTemplateSelectedListener, CollageParamsFragment.EditMenuCollapseListener {

    /**
     * Tag the settings fragment is added under, so initParamsFragment can find the instance
     * restored after the activity is recreated instead of adding a second one.
     */
    public final String paramsTag = "param";

    private PuzzleView puzzleView;
    private List<MediaItem> photos;
    private Template selectedTemplate;
    private RatioItem selectedRatio;
    private CollageParamsFragment paramsFragment;
    /**
     * Decode options for photos that are not private: cached in memory only and rotated per EXIF.
     * They are scaled exactly to the requested size and stored as RGB_565, which takes two bytes
     * per pixel and has no alpha.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_collage);

        // Order matters here: initViews and initParamsFragment both read photos.size(), so the
        // photo list has to be filled first.
        initPhotos();
        initViews();
        initParamsFragment();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void initPhotos() {
        photos = new ArrayList<>();
        // The launching Intent has to carry this extra as a serializable collection of MediaItem;
        // the cast is unchecked, and addAll throws if the extra is absent.
        photos.addAll((Collection<? extends MediaItem>) getIntent().getSerializableExtra("intent_data_collage_photo"));
    }

    private void initViews() {
        findViewById(R.id.save_btn).setOnClickListener(this);

        // The collage region is forced to a square of screen width, e.g. 1080 x 1080 on a
        // 1080-pixel-wide screen; applyRatio then sizes the PuzzleView inside it.
        View container = findViewById(R.id.fl_collage_region);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = DisplayUtils.getScreenWidth();
        params.height = DisplayUtils.getScreenWidth();
        container.setLayoutParams(params);

        puzzleView = (PuzzleView) findViewById(R.id.puzzle_view);

        TemplateLoader templateLoader = new TemplateLoader();
        // Templates are looked up by photo count and only the first one returned is applied; a
        // null or empty result leaves the view without a layout and selectedTemplate null.
        templateLoader.loadTemplates(photos.size(), new TemplateLoader.TemplateLoadListener() {
            @Override
            public void onTemplatesLoaded(List<Template> templates) {
                if (templates != null && !templates.isEmpty()) {
                    selectedTemplate = templates.get(0);
                    setupPuzzleLayout(selectedTemplate.shapes);
                }
            }
        });

        // Sets the starting size from the stored ratio and records it in selectedRatio, so saving
        // logs the ratio that was applied.
        selectedRatio = RatioProvider.getSelectedRatio();
        applyRatio(selectedRatio);
    }

    /**
     * Installs a polygon layout built from the template's shapes and wires piece selection and
     * clicks to hide or restore the settings panel. It then starts one asynchronous decode per
     * photo.
     */
    private void setupPuzzleLayout(final List<Shape> shapes) {
        PolygonLayout layout = new PolygonLayout(shapes);
        puzzleView.setPuzzleLayout(layout);
        puzzleView.setTouchEnable(true);
        puzzleView.setNeedDrawLine(true);
        puzzleView.setNeedDrawOuterLine(false);
        puzzleView.setAnimateDuration(300);

        puzzleView.setOnPieceSelectedStatusChangeListener(new PuzzleView.OnPieceSelectedStatusChangeListener() {
            @Override
            public void onPieceSelected(ImageItem content, int pos) {

            }

            @Override
            public void onPieceUnselected(ImageItem content, int pos) {
                // Deselecting a piece brings the settings panel back.
                paramsFragment.restorePanel();
            }
        });
        puzzleView.setOnPieceClickListener(new PuzzleView.PieceClickListener() {
            @Override
            public void onPieceClick(boolean selected) {
                // A click that leaves a piece selected hides the settings panel; a click that
                // leaves it unselected restores it.
                if (selected) {
                    paramsFragment.dismissPanel();
                } else {
                    paramsFragment.restorePanel();
                }
            }
        });

        // addPiece runs inside each load callback, so pieces are appended in the order the decodes
        // finish, which need not match the order of the photo list.
        for (int i = 0; i < photos.size(); i++) {
            loadBitmap(photos.get(i), new BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // A single photo fills every piece of the layout
                    if (photos.size() == 1) {
                        // E.g. one photo with a three-shape template adds the same bitmap three
                        // times.
                        for (int i = 0; i < shapes.size(); i++) {
                            puzzleView.addPiece(bitmap);
                        }
                    } else {
                        puzzleView.addPiece(bitmap);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it gets the same fragment handling
        // and exit confirmation as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initParamsFragment() {
        paramsFragment = (CollageParamsFragment) getSupportFragmentManager().findFragmentByTag(paramsTag);
        // Only a fresh start creates the fragment, passing the photo count under photo_count;
        // after recreation the fragment manager has already restored the tagged instance.
        if (paramsFragment == null) {
            paramsFragment = new CollageParamsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("photo_count", photos.size());
            paramsFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_params_fragment, paramsFragment, paramsTag);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_btn:
                saveCollage();
                break;

            default:
                break;
        }
    }

    /**
     * Hands the rendered bitmap to SavePhotoActivity, then after a one-second delay returns
     * RESULT_OK and closes this screen. It also logs the photo count, template name and ratio
     * label, using 1:1 when no ratio is stored.
     */
    private void saveCollage() {
        SavePhotoActivity.launch(this, puzzleView, puzzleView.createBitmap(), false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, null);
                finish();
            }
        }, 1000);

        Map<String, String> map = new HashMap<>();
        map.put("photoCount", "" + photos.size());
        map.put("template", selectedTemplate.getName());
        map.put("ratio", selectedRatio != null ? selectedRatio.label : "1:1");
        AnalyticsTracker.logEvent("layout_save", map);
    }

    /**
     * Records the choice, stores its label under collage_latest_ratio in the default preferences,
     * resizes the PuzzleView and logs the choice.
     */
    @Override
    public void onRatioSelected(RatioItem ratio) {
        selectedRatio = ratio;
        com.tormerio.commons.utils.Preferences.getDefault().putString("collage_latest_ratio", ratio.label);
        applyRatio(ratio);

        Map<String, String> map = new HashMap<>();
        map.put("ratio", ratio.label);
        AnalyticsTracker.logEvent("layout_ratio_choose", map);
    }

    /**
     * Makes the longer side of the ratio equal to the screen width and scales the other side to
     * match. Equal sides take the else branch, so 1:1 gives a square of screen width.
     */
    private void applyRatio(RatioItem ratio) {
        ViewGroup.LayoutParams params = puzzleView.getLayoutParams();
        int targetWidth;
        int targetHeight;
        if (ratio.ratioWidth > ratio.ratioHeight) {
            targetWidth = DisplayUtils.getScreenWidth();
            // Integer division runs before the multiply: at 1080 px, 4:3 gives 1080 / 4 * 3 = 810,
            // while 16:9 gives 67 * 9 = 603 because 1080 / 16 truncates to 67.
            targetHeight = targetWidth / ratio.ratioWidth * ratio.ratioHeight;
        } else {
            targetHeight = DisplayUtils.getScreenWidth();
            // E.g. 3:4 at 1080 px gives height 1080 and width 1080 / 4 * 3 = 810.
            targetWidth = targetHeight / ratio.ratioHeight * ratio.ratioWidth;
        }
        params.width = targetWidth;
        params.height = targetHeight;
        puzzleView.setLayoutParams(params);
    }

    @Override
    public void onTemplateSelected(Template template) {
        selectedTemplate = template;

        Map<String, String> map = new HashMap<>();
        map.put("template", template.getName());
        AnalyticsTracker.logEvent("layout_template_choose", map);

        // The new template's shapes are applied with the current photo count.
        puzzleView.changeLayout(photos.size(), template.shapes);
    }

    @Override
    public void onPieceClick(EditMenuItem item) {
        Map<String, String> map = new HashMap<>();

        // Action codes: 1 opens the album to pick one replacement photo, 2 rotates by 90 degrees,
        // 3 flips and 4 mirrors through the PuzzleView. Any other code does nothing but still logs
        // the event with an empty map.
        switch (item.action) {
            case 1:
                Intent intent = new Intent(this, AlbumActivity.class);
                intent.putExtra("intent_extra_album_select_a_photo", true);
                intent.putExtra("intent_extra_album_select_a_photo_should_return_data", true);
                intent.putExtra("intent_extra_album_from_key", "collage");
                // Request code 1 is matched in onActivityResult, which puts the returned photo
                // into the puzzle.
                startActivityForResult(intent, 1);

                map.put("action", "replace");
                break;

            case 2:
                puzzleView.rotatePiece(90f);

                map.put("action", "rotate");
                break;

            case 3:
                puzzleView.flipPiece();

                map.put("action", "flip");
                break;

            case 4:
                puzzleView.mirrorPiece();

                map.put("action", "mirror");
                break;
        }

        AnalyticsTracker.logEvent("layout_one_pic_edit", map);
    }

    @Override
    public void onCollapse() {
        // When the settings panel collapses, the piece selection is cleared and the view is
        // redrawn to show that state.
        puzzleView.clearSelection();
        puzzleView.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Cancelled picks are ignored; on success the chosen MediaItem is decoded and
                // passed to replacePiece.
                if (resultCode == RESULT_OK) {
                    MediaItem mediaItem = (MediaItem) data.getSerializableExtra("key_current_selected_photo");
                    loadBitmap(mediaItem, new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            puzzleView.replacePiece(bitmap);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Decodes a photo at the PuzzleView's current layout size, so the size last set by applyRatio
     * decides the decode target. Private stills go through a PhotoLockUtils task on the
     * thread-pool executor; everything else, private videos included, goes through ImageLoader
     * with a file URI. A failed or cancelled load never calls callback, so no piece is added or
     * replaced for it.
     */
    private void loadBitmap(MediaItem mediaItem, final BitmapCallback callback) {
        int width = puzzleView.getLayoutParams().width;
        int height = puzzleView.getLayoutParams().height;
        MediaController.MediaItem item = mediaItem.getInfo();
        String filename = item.getPath();
        com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(width, height, item.orientation);

        if (item.privateItem && !item.video) {
            // The task is given a new ImageView on the application context.
            PhotoLockUtils.LoadImageTask task = new PhotoLockUtils.LoadImageTask(filename, new ImageView(AppContext.getContext()), imageSize,
                new PhotoLockUtils.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (callback != null) {
                            callback.onBitmapReady(bitmap);
                        }
                    }
                });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ImageLoader.getInstance().loadImage(com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(filename), imageSize, imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (callback != null) {
                        callback.onBitmapReady(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Carries a decoded bitmap back from loadBitmap, which skips a null callback.
     */
    private interface BitmapCallback {

        void onBitmapReady(Bitmap bitmap);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the Back press first; only when handleBack returns false is the exit
        // confirmation shown.
        if (!paramsFragment.handleBack()) {
            DialogBuilder.create()
                    .setTitle(getString(R.string.alert_tips))
                    .setMessage(getString(R.string.alert_collage_cancel_message))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.alert_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Exiting this way finishes without setting a result, unlike
                            // saveCollage, which returns RESULT_OK.
                            finish();
                        }
                    })
                    .build()
                    .show();
        }
    }
}
