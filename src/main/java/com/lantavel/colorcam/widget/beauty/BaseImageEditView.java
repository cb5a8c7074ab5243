/*
 * Base layout for a photo edit screen. The constructor builds a bottom divider with a toolbar
 * above it, and an image area filling the space above the toolbar with an overlay layer drawn over
 * the image. It also adds a top actionbar and a press-and-hold compare button, then calls the
 * subclass hooks onInit, onConstructToolbar and onConstructImageOverlay in that order. Subclasses
 * receive the source bitmap through onInputImage after setInputImage has displayed it, show
 * results with setDisplayImage, and call enableCompareButton once something has changed. Holding
 * the compare button puts the input image back and hides the overlay until release.
 */
package com.lantavel.colorcam.widget.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.ZoomImageView;

public abstract class BaseImageEditView extends RelativeLayout {

    protected static final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
    protected static final int MATCH_PARENT = LayoutParams.MATCH_PARENT;

    private View actionbar;

    protected RelativeLayout toolbar;
    private Button compareButton;

    /**
     * Fills the space above the toolbar but is added before imageContainer, so it draws underneath
     * it; nothing in this class adds children to it.
     */
    protected FrameLayout gpuImageViewContainer;
    private RelativeLayout imageContainer;

    protected ImageView imageView;

    private RelativeLayout imageOverlayView;

    /**
     * The image view's bottom margin saved on compare press, so that release can put the same
     * value back on both top and bottom.
     */
    private int beautyTallerMargin;

    private Bitmap inputImage;

    /**
     * The cast fails if createCustomImageView returned an ImageView that is not a ZoomImageView.
     */
    public ZoomImageView getZoomImageView() {
        return (ZoomImageView) imageView;
    }

    protected abstract void onInit();

    protected abstract void onConstructToolbar(RelativeLayout toolbar);

    protected abstract void onConstructImageOverlay(RelativeLayout imageOverlayView);

    public abstract Bitmap generateFinalImage();

    protected abstract void onInputImage(Bitmap bitmap);

    /**
     * Every constructor ends in init, so all child views exist before any other method of the view
     * can run.
     */
    public BaseImageEditView(Context context) {
        super(context);
        init();
    }

    public BaseImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseImageEditView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle, 0);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseImageEditView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The subclass hooks are called from here, inside the constructor, before the subclass's own
     * field initializers and initializer blocks run, so the hooks may rely only on fields they set
     * themselves.
     */
    private void init() {
        setWillNotDraw(false);
        int actionbarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.edit_actionbar_height);

        // A thin divider pinned to the parent's bottom edge; the toolbar is stacked directly above
        // it through its id.
        View bottomBarUpperMenusBottomLine = new View(getContext());
        bottomBarUpperMenusBottomLine.setId(View.generateViewId());
        bottomBarUpperMenusBottomLine.setBackgroundColor(getContext().getResources().getColor(R.color.edit_photo_upper_menu_bottom_line));
        addView(bottomBarUpperMenusBottomLine, MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_bar_upper_menus_bottom_line_height));
        ((RelativeLayout.LayoutParams) bottomBarUpperMenusBottomLine.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);

        toolbar = new RelativeLayout(getContext());
        toolbar.setId(View.generateViewId());
        toolbar.setBackgroundColor(Color.WHITE);
        addView(toolbar, MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_bar_upper_menus_layout_height));
        ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).addRule(ABOVE, bottomBarUpperMenusBottomLine.getId());

        gpuImageViewContainer = new FrameLayout(getContext());
        gpuImageViewContainer.setId(View.generateViewId());
        addView(gpuImageViewContainer, MATCH_PARENT, MATCH_PARENT);
        ((RelativeLayout.LayoutParams) gpuImageViewContainer.getLayoutParams()).addRule(ABOVE, toolbar.getId());

        // Also laid out above the toolbar, and added after gpuImageViewContainer, so it draws on
        // top of that container.
        imageContainer = new RelativeLayout(getContext());
        imageContainer.setDrawingCacheEnabled(true);
        if (isBeautyTaller()) {
            imageContainer.setBackgroundColor(getResources().getColor(R.color.photo_edit_image_bg));
        }
        addView(imageContainer, MATCH_PARENT, MATCH_PARENT);
        ((RelativeLayout.LayoutParams) imageContainer.getLayoutParams()).addRule(ABOVE, toolbar.getId());

        // A null result from the hook falls back to a ZoomImageView.
        ImageView customImageView = createCustomImageView();
        imageView = customImageView != null ? customImageView : new ZoomImageView(getContext());
        imageView.setId(View.generateViewId());
        imageView.setBackgroundColor(getResources().getColor(R.color.photo_edit_image_bg));
        imageContainer.addView(imageView, MATCH_PARENT, MATCH_PARENT);
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).addRule(ABOVE, toolbar.getId());

        // Inflated without a parent and added with no layout rules, so it sits at the top edge,
        // overlapping the image container.
        actionbar = View.inflate(getContext(), R.layout.layout_edit_photo_actionbar, null);
        addView(actionbar, MATCH_PARENT, actionbarHeight);
        // Added to imageContainer after imageView, so the overlay draws over the image.
        imageOverlayView = new RelativeLayout(getContext());
        imageContainer.addView(imageOverlayView, MATCH_PARENT, MATCH_PARENT);

        // Added last to this layout so it draws above the earlier children; it stays invisible for
        // the first 200 ms, and stays disabled with the compare_null background until
        // enableCompareButton.
        compareButton = new Button(getContext());
        compareButton.setVisibility(INVISIBLE);
        compareButton.postDelayed(() -> compareButton.setVisibility(VISIBLE), 200);
        addView(compareButton, getResources().getDimensionPixelSize(R.dimen.compare_button_height),
                getResources().getDimensionPixelSize(R.dimen.compare_button_height));
        compareButton.setBackgroundResource(R.drawable.compare_null);
        compareButton.setEnabled(false);

        LayoutParams compareParam = (LayoutParams) compareButton.getLayoutParams();
        compareParam.addRule(ABOVE, toolbar.getId());
        compareParam.setMargins(getResources().getDimensionPixelSize(R.dimen.compare_button_left_margin),
                0, 0,
                getResources().getDimensionPixelSize(R.dimen.compare_button_bottom_margin));
        compareButton.setLayoutParams(compareParam);
        // Android calls a touch listener only while the view is enabled, so pressing does nothing
        // before enableCompareButton; returning true consumes every event the listener sees.
        compareButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                compareButton.setBackgroundResource(R.drawable.compare_sel);
                // The currently shown bitmap is parked in the tag so that the release branch can
                // restore it.
                compareButton.setTag(getDisplayImage());
                // With a custom image view the bitmap is not swapped; only the margins, the
                // overlay and the compare hooks change.
                if (!useCustomImageView()) {
                    setDisplayImage(getInputImage());
                }
                if (isBeautyTaller()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // Worked example: view height 1000 and toolbar height 200 give top and bottom
                    // margins of (1000 − 200) × 0.15 = 120 each.
                    beautyTallerMargin = params.bottomMargin;
                    params.setMargins(0,
                            (int) ((getHeight() - toolbar.getHeight()) * 0.15),
                            0,
                            (int) ((getHeight() - toolbar.getHeight()) * 0.15));
                    imageView.requestLayout();
                }
                imageOverlayView.setVisibility(INVISIBLE);
                onCompareBegin();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                // Called by hand because the consumed events never reach the button's own
                // onTouchEvent, which would otherwise trigger the click.
                v.performClick();
                compareButton.setBackgroundResource(R.drawable.compare_nor);
                if (!useCustomImageView()) {
                    // Relies on the tag stored in the ACTION_DOWN branch; it is cleared below so a
                    // stale bitmap is not kept.
                    setDisplayImage((Bitmap) compareButton.getTag());
                }
                if (isBeautyTaller()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    params.setMargins(0, beautyTallerMargin, 0, beautyTallerMargin);
                    imageView.requestLayout();
                }
                compareButton.setTag(null);
                imageOverlayView.setVisibility(VISIBLE);
                onCompareEnd();
            }
            return true;
        });


        onInit();
        // construct children.
        onConstructToolbar(toolbar);
        onConstructImageOverlay(imageOverlayView);
    }

    /**
     * Slides the actionbar up by its own height over 200 ms; the caller's listener is registered
     * before the one that calls onEnterAnimFinish. Both heights are read when this is called, so
     * the view must already be laid out.
     */
    public void playCollageActionbarAnim(Animator.AnimatorListener l) {
        final int actionbarHeight = actionbar.getHeight();
        final int photoHeight = getHeight() - toolbar.getHeight();
        ObjectAnimator anim = ObjectAnimator.ofFloat(actionbar, "translationY", 0, -actionbarHeight)
                .setDuration(200);
        anim.addListener(l);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onEnterAnimFinish();
            }
        });
        anim.addUpdateListener((animation) -> {
            float value = (float) animation.getAnimatedValue();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            if (isBeautyTaller()) {
                // The animated value runs from 0 to −actionbarHeight, so the factor runs from 0 to
                // 1; with photoHeight 800, halfway gives 800 × 0.15 × 0.5 = 60 for both margins.
                params.bottomMargin = params.topMargin = (int) (photoHeight * 0.15 * (-value / actionbarHeight));
                imageView.requestLayout();
            }
        });
        anim.start();
    }

    /**
     * Hook run when the actionbar animation from playCollageActionbarAnim ends.
     */
    protected void onEnterAnimFinish() {

    }

    /**
     * bringToFront moves the button to the end of this layout's child list, so it stays above
     * children added after init.
     */
    public final void enableCompareButton() {
        compareButton.bringToFront();
        compareButton.setEnabled(true);
        compareButton.setBackgroundResource(R.drawable.compare_nor);
    }

    public final void disableCompareButton() {
        compareButton.setEnabled(false);
        compareButton.setBackgroundResource(R.drawable.compare_null);
    }

    /**
     * The edited state is nothing more than the compare button's enabled flag, so
     * enableCompareButton and disableCompareButton are what mark the image as edited.
     */
    public final boolean isEdited() {
        return compareButton.isEnabled();
    }

    public final void hideCompareButton() {
        compareButton.setVisibility(INVISIBLE);
    }

    public final void showCompareButton() {
        compareButton.setVisibility(VISIBLE);
    }

    public final Bitmap getInputImage() {
        return inputImage;
    }

    /**
     * A null image is ignored; otherwise the bitmap is shown first and only then handed to the
     * subclass hook.
     */
    public final void setInputImage(Bitmap image) {
        if (image != null) {
            inputImage = image;
            imageView.setImageBitmap(inputImage);
            onInputImage(inputImage);
        }
    }

    public RelativeLayout getToolbar() {
        return toolbar;
    }

    /**
     * Requires the image view to hold a BitmapDrawable, as set through setInputImage or
     * setDisplayImage; any other drawable fails the cast.
     */
    public final Bitmap getDisplayImage() {
        return ((BitmapDrawable)imageView.getDrawable()).getBitmap();
    }

    public final void setDisplayImage(Bitmap image) {
        imageView.setImageBitmap(image);
    }

    public final void setZoomViewOnTouchListener(View.OnTouchListener l) {
        imageView.setOnTouchListener(l);
    }

    public final void setZoomViewOnLongClickListener(View.OnLongClickListener l) {
        imageView.setOnLongClickListener(l);
    }

    public final void setZoomViewOnClickListener(View.OnClickListener l) {
        imageView.setOnClickListener(l);
    }

    /**
     * Has no effect when a custom image view that is not a ZoomImageView is in use.
     */
    public final void setZoomViewDoubleTapDisabled(boolean disabled) {
        if (imageView instanceof ZoomImageView) {
            ((ZoomImageView)imageView).setDoubleTapDisabled(disabled);
        }
    }

    /**
     * When a subclass returns true, compare presses leave the displayed bitmap alone.
     */
    protected boolean useCustomImageView() {
        return false;
    }

    protected ImageView createCustomImageView() {
        return null;
    }

    /**
     * When true, the image container gets a background and the image view gets vertical margins
     * during compare and in the actionbar animation.
     */
    protected boolean isBeautyTaller() {
        return false;
    }

    /**
     * Empty hook for subclasses to run work before the screen closes.
     */
    public void handleThingsBeforeDismiss(Bitmap image) {

    }

    protected void onCompareBegin() {

    }

    protected void onCompareEnd() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private float mLastX;
    private float mLastY;
    private float oriX;
    private float oriY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        oriX = x;
        oriY = y;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                mLastX = -1;
                mLastY = -1;
                break;
            default:
                break;
        }

        // Whatever the action, the event continues through the normal dispatch unchanged.
        return super.dispatchTouchEvent(ev);
    }

}
