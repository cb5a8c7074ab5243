/*
 * Stretches or squeezes one horizontal band of a picture vertically while the rest of the picture
 * stays unscaled. onInputImage stores the bitmap and a default split. onEnterAnimFinish measures
 * the preview and lays the VerticalAreaAdjustView over the shown image. Each seek bar change cuts
 * lastBitmap into top, middle and bottom strips, rescales the middle strip and stacks them again,
 * then shows the result only if its on-screen height stays between 20% and 90% of the preview.
 * When the adjust area moves, the current result becomes the new base and the split is recomputed
 * from the area.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.keyboardutils.display.ToastUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.CustomSeekBar;

public class BeautyTallerEditView extends BaseImageEditView implements CustomSeekBar.OnSeekBarChangeListener, VerticalAreaAdjustView.OnAdjustListener {
    private CustomSeekBar customSeekBar;
    private VerticalAreaAdjustView adjustAreaView;
    /**
     * Base image that every progress change is sliced from; resetBitmap replaces it with
     * processBitmap, so edits build up across area moves.
     */
    private Bitmap lastBitmap;
    /**
     * 处理后的图
     */
    private Bitmap processBitmap;

    //获取上中下的高度比例用来分割图片
    private int topHeight, middleHeight, bottomHeight;
    /**
     * 预览区域的高,宽
     */
    private int previewHeight, previewWidth;
    private double heightScale = 0.7;
    /**
     * Progress at which a height limit was last hit; movement past it is ignored until
     * getProgressOnActionUp re-enables that side.
     */
    private float lastProgressFloat = 0;
    /**
     * Displayed height after the last accepted change; the next change moves the area edges by the
     * difference from this value.
     */
    private float displayHeightOnProgressChange;
    /**
     * WIDE means the view is taller in proportion than the image, so the image fills the view's
     * width; NARROW means it fills the height.
     */
    private static final int IMAGE_WIDE_TYPE = 2;
    private static final int IMAGE_NARROW_TYPE = 3;
    private RelativeLayout.LayoutParams params;
    private int imageDisplayWidth;
    /**
     * On-screen height of lastBitmap, used as the scale between bitmap rows and display pixels.
     */
    private int lastImageDisplayHeight;
    /**
     * Baseline margin for WIDE layouts; growth is taken off it symmetrically.
     */
    private int lastImageViewMargin;
    private RelativeLayout imageOverlayView;

    public BeautyTallerEditView(Context context) {
        super(context);
    }

    @Override
    protected boolean isBeautyTaller() {
        return true;
    }

    @Override
    protected void onInit() {
        adjustAreaView = new VerticalAreaAdjustView(getContext());
        adjustAreaView.setAdjustAreaText(getResources().getString(R.string.taller_adjust_area));
        adjustAreaView.setOnAdjustListener(this);
    }

    @Override
    protected void onInputImage(Bitmap inputBitmap) {
        imageDisplayWidth = inputBitmap.getWidth();
        lastImageDisplayHeight = inputBitmap.getHeight();
        lastBitmap = inputBitmap;

        // Default split before any area change, e.g. height 1000 gives top 500, middle 250, bottom
        // 250 rows.
        topHeight = lastBitmap.getHeight() >> 1;
        middleHeight = lastBitmap.getHeight() >> 2;
        bottomHeight = lastBitmap.getHeight() >> 2;
    }

    @Override
    public Bitmap generateFinalImage() {
        // Null until onEnterAnimFinish runs, then the last accepted result.
        return processBitmap;
    }

    @Override
    protected void onConstructToolbar(RelativeLayout toolbarContainer) {
        // With attachToRoot true, inflate returns toolbarContainer itself, so the centering rule
        // and the seek bar lookup act on the container.
        View toolbar = LayoutInflater.from(getContext()).inflate(R.layout.layout_beauty_taller_toobar, toolbarContainer, true);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) toolbar.getLayoutParams());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        customSeekBar = (CustomSeekBar) toolbar.findViewById(R.id.seek_bar);
        customSeekBar.setOnProgressChangedListener(this);
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout imageOverlayContainer) {
        previewWidth = DisplayUtils.getScreenWidth(getContext());
        imageOverlayView = imageOverlayContainer;
    }

    @Override
    protected void onEnterAnimFinish() {
        super.onEnterAnimFinish();
        // View sizes are only known after layout, which is why they are read here; the 90%, 20%,
        // 5% and 15% limits all derive from previewHeight.
        previewHeight = getHeight() - getToolbar().getHeight();
        // Until a change is accepted, the final image is the unedited input.
        processBitmap = lastBitmap;
        // Zoom is turned off so the on-screen scale stays fixed for the height conversions.
        getZoomImageView().setZoomEnable(false);
        params = (RelativeLayout.LayoutParams) getZoomImageView().getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A view can have only one parent; addView throws IllegalStateException if the area view
        // is still attached elsewhere.
        if (adjustAreaView.getParent() != null) {
            ((ViewGroup) (adjustAreaView.getParent())).removeView(adjustAreaView);
        }
        imageOverlayView.addView(adjustAreaView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        getZoomImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Example: a 1000x500 bitmap in a 1080x1600 view is WIDE, so it is shown 540 tall and the
        // edges sit (1600-540)/2 = 530 px inside the view's top and bottom.
        if (getImageDisplayType() == IMAGE_WIDE_TYPE) {
            lastImageDisplayHeight = (lastBitmap.getHeight() * getZoomImageView().getWidth()) / lastBitmap.getWidth();
            imageDisplayWidth = getZoomImageView().getWidth();
            adjustAreaView.setEdgeTop(getZoomImageView().getTop() + (getZoomImageView().getHeight() - lastImageDisplayHeight) / 2);
            adjustAreaView.setEdgeBottom(getZoomImageView().getBottom() - (getZoomImageView().getHeight() - lastImageDisplayHeight) / 2);
        } else if (getImageDisplayType() == IMAGE_NARROW_TYPE) {
            lastImageDisplayHeight = getZoomImageView().getHeight();
            imageDisplayWidth = (lastBitmap.getWidth() * lastImageDisplayHeight) / lastBitmap.getHeight();
            adjustAreaView.setEdgeTop(getZoomImageView().getTop());
            adjustAreaView.setEdgeBottom(getZoomImageView().getBottom());
        }
        displayHeightOnProgressChange = lastImageDisplayHeight;
        lastImageViewMargin = (int) (previewHeight * 0.15);
    }

    /**
     * View的高比宽大，显示case:2， view的宽比高大，显示case:3
     */
    private int getImageDisplayType() {
        // Compares the aspect ratios by cross-multiplying: viewH/viewW > bmpH/bmpW exactly when
        // viewH*bmpW > viewW*bmpH.
        return ((getZoomImageView().getHeight() * lastBitmap.getWidth() - getZoomImageView().getWidth() * lastBitmap.getHeight()) > 0) ? IMAGE_WIDE_TYPE : IMAGE_NARROW_TYPE;
    }

    /**
     * 最大拉长高度
     */
    private double getMaxImageViewHeight() {
        return previewHeight * 0.9;
    }

    /**
     * 最小压缩高度
     */
    private double getMinImageViewHeight() {
        return previewHeight * 0.2;
    }

    /**
     * 最大可缩放高度
     */
    private double getMaxScaleHeight() {
        // Progress 100 adds this many bitmap rows to the middle strip, e.g. 80 rows for a 1600 px
        // preview.
        return previewHeight * 0.05;
    }

    @Override
    public void onProgressChanged(int seekBarId, float progress) {
        // Nothing happens at zero progress; with an empty middle strip, createBitmap would throw
        // for a zero height.
        if (Math.abs(progress) <= 0.000001 || middleHeight == 0) {
            return;
        }
        //check max min
        if (!customSeekBar.isRightEnabled() && progress > lastProgressFloat) {
            return;
        } else if (!customSeekBar.isLeftEnabled() && progress < lastProgressFloat) {
            return;
        }
        //获得高度
        topHeight = topHeight > lastBitmap.getHeight() ? lastBitmap.getHeight() : topHeight;
        Bitmap beforeBracketBitmap = topHeight > 0 ? Bitmap.createBitmap(lastBitmap, 0, 0, lastBitmap.getWidth(), topHeight) : null;
        middleHeight = (topHeight + middleHeight) > lastBitmap.getHeight() ? (lastBitmap.getHeight() - topHeight) : middleHeight;
        Bitmap bracketBitmap = Bitmap.createBitmap(lastBitmap, 0, topHeight, lastBitmap.getWidth(), middleHeight);

        Bitmap aftereBracketBitmap = bottomHeight > 0 ? Bitmap.createBitmap(lastBitmap, 0, topHeight + middleHeight, lastBitmap.getWidth(), bottomHeight) : null;
        // Only the height changes, and it never drops below 1 row. Example: middle 250 rows,
        // preview 1600, progress 50 gives 250 + 40 = 290 rows.
        bracketBitmap = Bitmap.createScaledBitmap(bracketBitmap, bracketBitmap.getWidth(), Math.max(bracketBitmap.getHeight() + (int) (progress / 100 * getMaxScaleHeight()), 1), false);
        Bitmap fullBitmap = createNewBitmap(beforeBracketBitmap, bracketBitmap, aftereBracketBitmap);
        // Converts to display pixels at the current scale, e.g. 540 shown for 500 rows and 540 new
        // rows gives 583.2.
        float newDisplayHeight = (float) (lastImageDisplayHeight * fullBitmap.getHeight()) / lastBitmap.getHeight();


        // At either limit the image is left unchanged; only the progress is recorded and that seek
        // direction is disabled.
        if (newDisplayHeight > getMaxImageViewHeight()) {
            lastProgressFloat = progress;
            customSeekBar.setRightEnabled(false);
            ToastUtils.showToastResId(R.string.taller_maximum_reach);
        } else if (newDisplayHeight < getMinImageViewHeight()) {
            lastProgressFloat = progress;
            customSeekBar.setLeftEnabled(false);
            ToastUtils.showToastResId(R.string.taller_minimum_reach);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getZoomImageView().getLayoutParams();
            if (getImageDisplayType() == IMAGE_WIDE_TYPE) {
                // Each margin loses half of the growth so the view grows evenly about its centre,
                // e.g. 240 - 43.2/2 = 218.4, truncated to 218.
                params.topMargin = (int) (lastImageViewMargin - (newDisplayHeight - lastImageDisplayHeight) / 2);
                params.bottomMargin = (int) (lastImageViewMargin - (newDisplayHeight - lastImageDisplayHeight) / 2);
                params.topMargin = params.topMargin >= 0 ? params.topMargin : 0;
                params.bottomMargin = params.bottomMargin >= 0 ? params.bottomMargin : 0;


                // A margin clamped to zero is also treated as the maximum, and the image is not
                // updated.
                if (params.bottomMargin == 0 || params.topMargin == 0) {
                    customSeekBar.setRightEnabled(false);
                    ToastUtils.showToastResId(R.string.taller_maximum_reach);
                    return;
                }
                setDisplayImage(fullBitmap);
                getZoomImageView().requestLayout();

                // The edges move outward by half the height change, and shiftArea receives the
                // full change since the last accepted step.
                adjustAreaView.adjustEdgeTop((int) ((-newDisplayHeight + displayHeightOnProgressChange) / 2));
                adjustAreaView.adjustEdgeBottom((int) ((newDisplayHeight - displayHeightOnProgressChange) / 2));
                adjustAreaView.shiftArea(newDisplayHeight - displayHeightOnProgressChange);

            } else if (getImageDisplayType() == IMAGE_NARROW_TYPE) {

                // Centres the view with equal margins; the cast applies before the integer
                // division, so preview 1600 and height 1500 give 50.
                params.topMargin = (int) (previewHeight - newDisplayHeight) / 2;
                params.bottomMargin = (int) (previewHeight - newDisplayHeight) / 2;

                // The edges come from the view's bounds as last laid out, because the
                // requestLayout for the new margins runs after this.
                adjustAreaView.setEdgeTop(getZoomImageView().getTop());
                adjustAreaView.setEdgeBottom(getZoomImageView().getBottom());
                adjustAreaView.shiftArea(newDisplayHeight - displayHeightOnProgressChange);

                setDisplayImage(fullBitmap);
                getZoomImageView().requestLayout();
            }
            // Only accepted steps update the reference height and the result.
            displayHeightOnProgressChange = newDisplayHeight;
            processBitmap = fullBitmap;
        }

    }

    @Override
    public void getProgressOnFinally(int id, float progress) {

    }

    @Override
    public void getProgressOnActionUp(int id, float progress) {
        // On release, the disabled side is re-enabled once the thumb is back on the allowed side
        // of the limit, e.g. max hit at 60 and released at 40. Because of else-if, only the left
        // side is checked when both are disabled.
        enableCompareButton();


        //check the min and max seekbar progress
        if (!customSeekBar.isLeftEnabled()) {
            if (progress > lastProgressFloat) {
                customSeekBar.setLeftEnabled(true);
            }
        } else if (!customSeekBar.isRightEnabled()) {
            if (progress < lastProgressFloat) {
                customSeekBar.setRightEnabled(true);
            }
        }
    }


    /**
     * Stacks the strips top to bottom into a new ARGB_8888 bitmap as wide as the middle strip and
     * as tall as their sum; a null top or bottom strip is skipped.
     */
    private Bitmap createNewBitmap(Bitmap topBitmap, Bitmap normalBitmap, Bitmap bottomBitmap) {
        int totalHeight = 0, currentHeight = 0;
        totalHeight += topBitmap == null ? 0 : topBitmap.getHeight();
        totalHeight += normalBitmap.getHeight();

        totalHeight += bottomBitmap == null ? 0 : bottomBitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(normalBitmap.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        if (topBitmap != null) {
            canvas.drawBitmap(topBitmap, 0f, 0f, null);
            currentHeight += topBitmap.getHeight();
        }
        canvas.drawBitmap(normalBitmap, 0f, currentHeight, null);
        currentHeight += normalBitmap.getHeight();
        if (bottomBitmap != null) {
            canvas.drawBitmap(bottomBitmap, 0f, currentHeight, null);
        }
        return newBitmap;
    }


    private void resetBitmap() {
        // The seek bar returns to 0 because later progress is measured against the newly committed
        // base.
        customSeekBar.setProgress(0f);
        lastProgressFloat = 0;
        lastBitmap = processBitmap;

        divideBitmap();

    }

    private void divideBitmap() {
        //上下区分的区域
        lastImageDisplayHeight = getZoomImageView().getHeight();

        // Area coordinates are in display pixels; dividing by the scale gives bitmap rows, e.g.
        // 540 shown for 500 rows gives 1.08, so position 108 maps to row 100.
        float scaleRatio = ((float) lastImageDisplayHeight) / lastBitmap.getHeight();
        topHeight = (int) (adjustAreaView.getAreaPosition() / scaleRatio);
        // In WIDE layouts the view height includes letterboxing, so the scale is recomputed from
        // the view width.
        if (getImageDisplayType() == IMAGE_WIDE_TYPE) {
            lastImageDisplayHeight = (lastBitmap.getHeight() * getZoomImageView().getWidth()) / lastBitmap.getWidth();
            scaleRatio = ((float) lastImageDisplayHeight) / lastBitmap.getHeight();
            topHeight = (int) (adjustAreaView.getAreaPosition() / scaleRatio);

            params = (RelativeLayout.LayoutParams) getZoomImageView().getLayoutParams();
            // The current top margin becomes the baseline, so later growth is measured from the
            // layout as it is now.
            lastImageViewMargin = params.topMargin;
        }

        middleHeight = (int) (adjustAreaView.getAreaSize() / scaleRatio);
        middleHeight = middleHeight > lastBitmap.getHeight() ? lastBitmap.getHeight() : middleHeight;
        // The bottom strip takes all remaining rows.
        bottomHeight = lastBitmap.getHeight() - topHeight - middleHeight;
        displayHeightOnProgressChange = lastImageDisplayHeight;
    }

    @Override
    public void onAdjust(int areaPosition, int areaSize) {
        // Any area change commits the current stretch and re-splits at the new area.
        resetBitmap();
    }

}
