/*
 * Keeps a committed origin bitmap and derives from it a transformed bitmap with the pending
 * rotation and flips. The crop window lives in that transformed bitmap's pixel space. Every change
 * of origin, rotation or flip goes through refreshTransformed, which pushes the new bitmap to both
 * image views, recentres the crop window and rebuilds the GPU filter. The filter is rebuilt from
 * the stored adjust values, the one slider being previewed and the effect filter at its intensity.
 * The overlay and the sticker layer map between image pixels and view pixels with the same
 * centre-fit matrix, so crop drags and resizes of the view stay lined up with the shown image.
 */
package com.lantavel.colorcam.engine.edit.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantavel.colorcam.engine.camera.FaceOverlay;
import com.lantavel.colorcam.engine.edit.AdjustFilterFactory;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;
import com.lantavel.colorcam.engine.edit.adjust.AdjustFilterApplier;
import com.lantavel.colorcam.engine.edit.adjust.AdjustType;
import com.lantavel.colorcam.engine.filter.FilterFactory;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.beauty.ImageFileFilter;
import com.lantavel.colorcam.widget.CustomSeekBar;
import com.lantavel.colorcam.widget.StickerContainerView;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * The editor's image area. It holds the photo being edited (the origin bitmap), shows it with the
 * adjust and effect filters on a GPUImageView (and plainly on an ImageView), lets the user rotate,
 * flip and crop it (a crop window over the fitted image), and carries the sticker layer and the
 * filter intensity bar. All of them share the view's frame, with the image fitted in the middle.
 */
public class CropImageView extends RelativeLayout {

    /**
     * Children are stacked in the order the constructor adds them, bottom to top. When it is
     * visible, the GPU view covers the plain ImageView.
     */
    private final ImageView imageView;
    private final GPUImageView gpuImageView;
    private final CropOverlayView cropOverlay;
    private final StickerContainerView stickerContainer;
    private final CustomSeekBar intensitySeekBar;

    /**
     * The pending transform is always recomputed from this bitmap, so repeated rotations start
     * from the origin each time and do not pile up resampling.
     */
    private Bitmap originBitmap;
    /** The origin with the pending rotation and flips applied. */
    private Bitmap transformedBitmap;
    /**
     * Kept within 0..359 by rotate, which is the value Matrix.postRotate receives.
     */
    private int rotatedDegrees;
    private boolean flippedHorizontally;
    private boolean flippedVertically;

    /**
     * In pixels of transformedBitmap, not of the view. It is reset whenever transformedBitmap
     * changes, since old coordinates would not fit a rotated image.
     */
    private final RectF cropRect = new RectF();
    private boolean fixAspectRatio;
    /**
     * The ratio is used only while fixAspectRatio is set and both parts are positive; otherwise
     * reset and drag treat the window as free.
     */
    private int aspectX = 1;
    private int aspectY = 1;

    /**
     * Both flags feed updateGpuFilter. gpuPreviewMode decides whether the GPU view may be shown at
     * all, and filterPreviewEnabled whether the effect filter is included.
     */
    private boolean gpuPreviewMode = true;
    private boolean filterPreviewEnabled = true;
    /**
     * Changed only by markEdited and markUnedited; none of the edit methods here set it.
     */
    private boolean edited;

    /** Adjust values stored by the last apply (setFilter). */
    private final Map<AdjustType, Integer> committedAdjust = new EnumMap<>(AdjustType.class);
    /**
     * The slider being dragged. Its value overrides the stored one in buildFilter until setFilter
     * stores it or a reset clears it.
     */
    private AdjustType previewAdjustType;
    private int previewAdjustValue;
    private FilterInfo magicFilterInfo;
    /**
     * The effect strength as a fraction 0..1, taken from slider values 0..100.
     */
    private float magicIntensity = 1f;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        gpuImageView = new GPUImageView(context);
        gpuImageView.setScaleType(GPUImageView.ScaleType.CENTER_INSIDE);
        gpuImageView.setVisibility(GONE);
        addView(gpuImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cropOverlay = new CropOverlayView(context);
        cropOverlay.setVisibility(GONE);
        addView(cropOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        stickerContainer = new StickerContainerView(context);
        // Stickers start untouchable; setAddStickerNow enables them while the sticker menu is
        // open.
        stickerContainer.setEnabled(false);
        addView(stickerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        intensitySeekBar = new CustomSeekBar(context);
        intensitySeekBar.setRange(0, 100, 0, 100);
        intensitySeekBar.setVisibility(GONE);
        // The bar is 48dp tall. At density 3 that is 144 px, giving 72 px side margins and a 36 px
        // bottom margin.
        int barHeight = (int) (48 * getResources().getDisplayMetrics().density);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        barParams.setMargins(barHeight / 2, 0, barHeight / 2, barHeight / 4);
        addView(intensitySeekBar, barParams);
    }

    // ---------------------------------------------------------------- image

    public void setImgBitmap(Bitmap bitmap) {
        setOrigin(bitmap);
    }

    /** The bitmap being edited (crops and applied edits included, pending ones not). */
    public Bitmap getOriginBitmap() {
        return originBitmap;
    }

    /** Makes bitmap the new origin; keepFilter leaves the filters in place (false resets the preview adjust). */
    public void setEditBitmap(Bitmap bitmap, EditMenuFactory.EditState editState, boolean keepFilter) {
        // Without keepFilter only the previewed slider is dropped. The stored adjust values and
        // the effect filter stay either way.
        if (!keepFilter) {
            previewAdjustType = null;
        }
        setOrigin(bitmap);
    }

    /** A full-screen editor's result becomes the new origin. */
    public void applyEditedBitmap(Bitmap bitmap, EditMenuFactory.EditState editState, boolean resetFilter) {
        // The flag is inverted on the way through: resetFilter true means keepFilter false.
        setEditBitmap(bitmap, editState, !resetFilter);
    }

    private void setOrigin(Bitmap bitmap) {
        originBitmap = bitmap;
        // A new origin discards the rotation, flips and crop window, which were relative to the
        // old image.
        resetPendingTransform();
    }

    /** Drops the pending rotation, flips, crop window and preview adjust, showing the origin again. */
    public void resetImage() {
        // Cleared first, so the filter rebuild inside resetPendingTransform already leaves the
        // preview out.
        previewAdjustType = null;
        resetPendingTransform();
    }

    public void resetPendingTransform() {
        rotatedDegrees = 0;
        flippedHorizontally = false;
        flippedVertically = false;
        refreshTransformed();
    }

    public void rotate(int degrees) {
        // The double modulo keeps negative turns in range. From 0, rotating by -90 gives -90 % 360
        // = -90, plus 360 is 270, and 270 % 360 = 270.
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360;
        refreshTransformed();
    }

    public void flipHorizontal() {
        flippedHorizontally = !flippedHorizontally;
        refreshTransformed();
    }

    public void flipVertical() {
        flippedVertically = !flippedVertically;
        refreshTransformed();
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    /**
     * Only this method sets transformedBitmap.
     */
    private void refreshTransformed() {
        if (originBitmap == null) {
            transformedBitmap = null;
            imageView.setImageDrawable(null);
            return;
        }
        // With no transform, the origin object itself is used, without a copy.
        if (rotatedDegrees == 0 && !flippedHorizontally && !flippedVertically) {
            transformedBitmap = originBitmap;
        } else {
            Matrix matrix = new Matrix();
            // createBitmap sizes the result to the transformed bounds, so a 90 degree turn of a
            // 4000x3000 image gives 3000x4000.
            matrix.postRotate(rotatedDegrees);
            // Flips are along the screen axes, after the rotation.
            matrix.postScale(flippedHorizontally ? -1 : 1, flippedVertically ? -1 : 1);
            transformedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(transformedBitmap);
        gpuImageView.setImage(transformedBitmap);
        // The old window was in the old image's pixels, so it is recentred before the filter
        // rebuild.
        resetCropWindow();
        updateGpuFilter();
    }

    // ---------------------------------------------------------------- crop

    public void setFixedAspectRatio(boolean fixed) {
        fixAspectRatio = fixed;
        // Turning the fixed ratio on or off recentres the window at the largest size allowed.
        resetCropWindow();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        // Setting a ratio also switches the ratio on.
        fixAspectRatio = true;
        resetCropWindow();
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return new Pair<>(aspectX, aspectY);
    }

    /** The whole image, or the largest centred window of the fixed ratio. */
    public void resetCropWindow() {
        if (transformedBitmap == null) {
            // Empty when there is no image; getCroppedImage returns null then anyway.
            cropRect.setEmpty();
            return;
        }
        float w = transformedBitmap.getWidth();
        float h = transformedBitmap.getHeight();
        // The ratio first fills the width and falls back to the height if too tall. For 4000x3000
        // at 16:9, ch = 2250 fits, giving (0, 375, 4000, 2625). At 1:1, ch = 4000 exceeds 3000, so
        // it becomes 3000x3000 at (500, 0, 3500, 3000).
        if (fixAspectRatio && aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            float cw = w, ch = w / ratio;
            if (ch > h) {
                ch = h;
                cw = h * ratio;
            }
            cropRect.set((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
        } else {
            cropRect.set(0, 0, w, h);
        }
        cropOverlay.invalidate();
    }

    /** Shows an earlier crop result again: it is the origin, with the window over all of it. */
    public void restoreCrop(Bitmap cropImage, Rect rect, int rotation, boolean flipHorizontal, boolean flipVertical) {
        // Passing the current origin itself only drops the pending transform and sets no new
        // origin.
        if (cropImage != null && cropImage != originBitmap) {
            setOrigin(cropImage);
        } else {
            resetPendingTransform();
        }
    }

    public void setShowCropOverlay(boolean show) {
        cropOverlay.setVisibility(show ? VISIBLE : GONE);
        cropOverlay.invalidate();
    }

    /** Crop window in pixels of the rotated and flipped image. */
    public Rect getCropRect() {
        Rect rect = new Rect();
        // Each float edge is rounded to the nearest whole pixel.
        cropRect.round(rect);
        return rect;
    }

    public float[] getCropPoints() {
        // The four corners run clockwise from top-left, as x, y pairs in image pixels.
        return new float[]{cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
    }

    /**
     * The origin rotated, flipped and cut to the crop window. Positive reqWidth/reqHeight scale
     * the result to fit inside them.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (transformedBitmap == null) {
            return null;
        }
        Rect rect = getCropRect();
        // Keeps the rect within the bitmap so createBitmap gets valid bounds.
        rect.intersect(0, 0, transformedBitmap.getWidth(), transformedBitmap.getHeight());
        // An empty window gives the whole transformed image rather than nothing.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return transformedBitmap;
        }
        // A window covering the whole image returns transformedBitmap itself, with no copy.
        Bitmap cropped = rect.width() == transformedBitmap.getWidth() && rect.height() == transformedBitmap.getHeight()
                ? transformedBitmap
                : Bitmap.createBitmap(transformedBitmap, rect.left, rect.top, rect.width(), rect.height());
        // Scaling is only ever down. A 4000x3000 crop into 1080x1080 uses min(0.27, 0.36) = 0.27,
        // giving 1080x810, and Math.max keeps a tiny side at least 1 px.
        if (reqWidth > 0 && reqHeight > 0 && (cropped.getWidth() > reqWidth || cropped.getHeight() > reqHeight)) {
            float scale = Math.min((float) reqWidth / cropped.getWidth(), (float) reqHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        return cropped;
    }

    /** Matrix from image pixels to this view, the image fitted in the middle. */
    private Matrix getFitMatrix() {
        Matrix matrix = new Matrix();
        // Identity before layout or without an image. A 4000x3000 image in a 1080x1920 view scales
        // by 0.27 to 1080x810, offset down by 555 px.
        if (transformedBitmap != null && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, transformedBitmap.getWidth(), transformedBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        return matrix;
    }

    // ---------------------------------------------------------------- modes

    public void setEditingFinished(boolean finished) {
        // false does nothing. true hides the crop window and drops the unstored preview adjust.
        if (finished) {
            setShowCropOverlay(false);
            previewAdjustType = null;
            updateGpuFilter();
        }
    }

    /** GPU preview for the adjust sliders; off for crop and rotate, which show the plain image. */
    public void setGpuPreviewMode(boolean gpuMode) {
        gpuPreviewMode = gpuMode;
        // Rebuilding here also re-evaluates the GPU view's visibility for the new mode.
        updateGpuFilter();
    }

    public void enableFilterPreview() {
        filterPreviewEnabled = true;
        updateGpuFilter();
    }

    public void disableFilterPreview() {
        // Without the preview only the effect filter is left out; adjust filters still show.
        filterPreviewEnabled = false;
        updateGpuFilter();
    }

    /** Shows or hides the sticker layer. */
    public void setEditOverlayVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the layer laid out, so the sticker container sizes stay
        // valid.
        stickerContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** A full-screen editor is opening over this view. */
    public void prepareForEditView() {
        stickerContainer.clearFocus();
        intensitySeekBar.setVisibility(GONE);
    }

    /** Back from an editor: plain view with stickers, no crop window. */
    public void restoreAfterEdit() {
        setShowCropOverlay(false);
        setEditOverlayVisible(true);
    }

    public void markEdited() {
        edited = true;
    }

    public void markUnedited() {
        edited = false;
    }

    public boolean isEdited() {
        return edited;
    }

    public void onActivityPause() {
        stickerContainer.clearFocus();
    }

    // ---------------------------------------------------------------- filters

    public GPUImageView getGpuImageView() {
        return gpuImageView;
    }

    /** Starts previewing one adjust slider at value. */
    public void setAdjustFilter(AdjustType type, int value) {
        // Only one slider is previewed at a time. Starting another replaces the type, and the
        // previous unstored value is dropped.
        previewAdjustType = type;
        previewAdjustValue = value;
        updateGpuFilter();
    }

    public void setAdjustProgress(int value) {
        previewAdjustValue = value;
        updateGpuFilter();
    }

    /** The slider was let go at value. */
    public void setBeauty(int value) {
        setAdjustProgress(value);
    }

    /** The value of the adjust slider being previewed. */
    public int getFilterValue() {
        return previewAdjustValue;
    }

    /**
     * The filter built from the stored edits (EditState.buildFinalFilter): the previewed adjust
     * value is now stored, and the view shows that filter.
     */
    public void setFilter(GPUImageFilter filter) {
        if (previewAdjustType != null) {
            // Stores the previewed value so later rebuilds keep it. The given filter is shown as
            // is until the next updateGpuFilter replaces it with buildFilter's result.
            committedAdjust.put(previewAdjustType, previewAdjustValue);
            previewAdjustType = null;
        }
        gpuImageView.setFilter(filter);
        gpuImageView.setVisibility(filter != null && gpuPreviewMode ? VISIBLE : GONE);
    }

    /** Effect filter at intensity value (0..100). */
    public void applyMagicFilter(FilterInfo filterInfo, int value) {
        magicFilterInfo = filterInfo;
        // For example, 40 becomes 0.4.
        magicIntensity = value / 100f;
        updateGpuFilter();
    }

    /** Effect filter at full intensity. */
    public void setCurrentMagicFilter(FilterInfo filterInfo) {
        magicFilterInfo = filterInfo;
        magicIntensity = 1f;
        updateGpuFilter();
    }

    /** Intensity from the intensity bar (0..100). */
    public void setMagicFilterIntensity(float intensity) {
        magicIntensity = intensity / 100f;
        updateGpuFilter();
    }

    public void setCustomSeekBarOnProgressChangeListener(CustomSeekBar.OnSeekBarChangeListener listener) {
        intensitySeekBar.setOnProgressChangedListener(listener);
    }

    public void showIntensitySeekBar() {
        intensitySeekBar.setVisibility(VISIBLE);
        intensitySeekBar.bringToFront();
    }

    public void hideIntensitySeekBar() {
        intensitySeekBar.setVisibility(GONE);
    }

    public void setIntensityProgress(int max, int value) {
        intensitySeekBar.setRange(0, value, 0, max);
    }

    /**
     * Adjust filters (stored values, the previewed one in place of its stored value), then the
     * effect filter; null when there is none.
     */
    GPUImageFilter buildFilter(boolean withEffect) {
        // Package-private so other editor code can build the same chain the preview shows.
        List<GPUImageFilter> filters = new ArrayList<>();
        // The chain follows AdjustType declaration order, brightness first and fade last, and the
        // effect comes after all adjusts.
        for (AdjustType type : AdjustType.values()) {
            int value = type == previewAdjustType ? previewAdjustValue
                    : (committedAdjust.containsKey(type) ? committedAdjust.get(type) : 0);
            // Zero values are skipped since they leave the image unchanged. With contrast 40
            // stored and saturation previewed at -20, the result is a group of contrast 1.2 then
            // saturation 0.8.
            if (value != 0) {
                GPUImageFilter filter = AdjustFilterFactory.createFilter(getContext(), type);
                new AdjustFilterApplier(filter).setValue(value);
                filters.add(filter);
            }
        }
        if (withEffect && magicFilterInfo != null) {
            GPUImageFilter effect = FilterFactory.createEffect(magicFilterInfo);
            if (effect != null) {
                // The intensity is pushed in before the filter joins the chain.
                setIntensity(effect, magicIntensity);
                filters.add(effect);
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        // A single filter is used directly rather than wrapped in a one-member group.
        return filters.size() == 1 ? filters.get(0) : new GPUImageFilterGroup(filters);
    }

    /**
     * Recurses through groups, so every ImageFileFilter at any depth gets the intensity; other
     * filter types keep their own parameters.
     */
    private static void setIntensity(GPUImageFilter filter, float intensity) {
        if (filter instanceof ImageFileFilter) {
            ((ImageFileFilter) filter).setIntensity(intensity);
        } else if (filter instanceof GPUImageFilterGroup) {
            for (GPUImageFilter child : ((GPUImageFilterGroup) filter).getFilters()) {
                setIntensity(child, intensity);
            }
        }
    }

    private void updateGpuFilter() {
        GPUImageFilter filter = buildFilter(filterPreviewEnabled);
        gpuImageView.setFilter(filter);
        // Shown only with a filter, in preview mode and with an image; otherwise the plain
        // ImageView underneath is what the user sees.
        gpuImageView.setVisibility(filter != null && gpuPreviewMode && transformedBitmap != null ? VISIBLE : GONE);
    }

    // ---------------------------------------------------------------- stickers

    public void setOnStickerDrawableEventListener(StickerContainerView.OnDrawableEventListener listener) {
        stickerContainer.setOnDrawableEventListener(listener);
    }

    /** Stickers can be touched only while the sticker menu is open. */
    public void setAddStickerNow(boolean enable) {
        stickerContainer.setEnabled(enable);
        // Disabling also drops the focus, so no sticker stays selected after the menu closes.
        if (!enable) {
            stickerContainer.clearFocus();
        }
    }

    /** Adds the sticker at path (from group sticker) in the middle of the image. */
    public void addSticker(Bitmap bitmap, String path, String sticker) {
        // The name is the file name of path, or sticker when path is null.
        String name = path == null ? sticker : new File(path).getName();
        stickerContainer.setVisibility(VISIBLE);
        stickerContainer.addSticker(bitmap, name, path, 255);
    }

    public List<FaceOverlay> getStickerInfoList() {
        return stickerContainer.getStickerInfoList();
    }

    public List<String> getStickerNameList() {
        return stickerContainer.getStickerNameList();
    }

    public int getStickerContainerWidth() {
        return stickerContainer.getWidth();
    }

    public int getStickerContainerHeight() {
        return stickerContainer.getHeight();
    }

    /** Before saving: no focus frame, and the GPU view shows the full filter for the read-back. */
    public void prepareForSave() {
        stickerContainer.clearFocus();
        // Both modes are forced on so the GPU view holds adjust and effect filters, whatever mode
        // the open menu had left.
        filterPreviewEnabled = true;
        gpuPreviewMode = true;
        updateGpuFilter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The image is fitted anew, so the stickers follow it.
        if (transformedBitmap != null && oldw > 0 && oldh > 0 && w > 0 && h > 0) {
            RectF image = new RectF(0, 0, transformedBitmap.getWidth(), transformedBitmap.getHeight());
            RectF oldFit = new RectF();
            RectF newFit = new RectF();
            Matrix fit = new Matrix();
            fit.setRectToRect(image, new RectF(0, 0, oldw, oldh), Matrix.ScaleToFit.CENTER);
            fit.mapRect(oldFit, image);
            fit.setRectToRect(image, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            fit.mapRect(newFit, image);
            Matrix move = new Matrix();
            // Maps the old fitted rect onto the new one. For 4000x3000 going from 1080x1920 to
            // 1080x1080, the fit stays 1080x810, but its top moves from 555 to 135, so the
            // stickers shift up 420 px.
            move.setRectToRect(oldFit, newFit, Matrix.ScaleToFit.FILL);
            stickerContainer.transformStickers(move);
        }
        // The window is stored in image pixels, so only its screen position needs redrawing.
        cropOverlay.invalidate();
    }

    /**
     * Crop window over the fitted image: drag inside to move it, near a corner to resize it
     * (keeping the ratio when it is fixed).
     */
    private class CropOverlayView extends View {
        /**
         * The mode is chosen on touch down and kept until up or cancel.
         */
        private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, RIGHT_BOTTOM = 4, LEFT_BOTTOM = 5;
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int dragMode = NONE;
        private float lastX, lastY;

        CropOverlayView(Context context) {
            super(context);
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // A 2dp frame and grid line width.
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        private RectF windowOnScreen() {
            // Copies cropRect so mapping to view pixels leaves the stored window untouched.
            RectF rect = new RectF(cropRect);
            getFitMatrix().mapRect(rect);
            return rect;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (transformedBitmap == null) {
                return;
            }
            RectF window = windowOnScreen();
            Path path = new Path();
            // An even-odd fill of the whole view plus the window dims everything except the
            // window.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRect(window, Path.Direction.CW);
            canvas.drawPath(path, dimPaint);
            canvas.drawRect(window, framePaint);
            // Two lines each way at the thirds of the window.
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3f;
                float y = window.top + window.height() * i / 3f;
                canvas.drawLine(x, window.top, x, window.bottom, framePaint);
                canvas.drawLine(window.left, y, window.right, y, framePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (transformedBitmap == null) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    RectF window = windowOnScreen();
                    // A 24dp touch radius. Corners are tested before the inside and top-left
                    // first, so on a small window a touch near several corners resizes from the
                    // earliest in this order.
                    float touch = 24 * getResources().getDisplayMetrics().density;
                    if (Math.hypot(x - window.left, y - window.top) < touch) {
                        dragMode = LEFT_TOP;
                    } else if (Math.hypot(x - window.right, y - window.top) < touch) {
                        dragMode = RIGHT_TOP;
                    } else if (Math.hypot(x - window.right, y - window.bottom) < touch) {
                        dragMode = RIGHT_BOTTOM;
                    } else if (Math.hypot(x - window.left, y - window.bottom) < touch) {
                        dragMode = LEFT_BOTTOM;
                    } else if (window.contains(x, y)) {
                        dragMode = MOVE;
                    } else {
                        dragMode = NONE;
                    }
                    lastX = x;
                    lastY = y;
                    // A touch outside the window is not consumed. Android then sends no further
                    // events of this gesture here.
                    return dragMode != NONE;
                }
                case MotionEvent.ACTION_MOVE: {
                    Matrix inverse = new Matrix();
                    getFitMatrix().invert(inverse);
                    float[] d = {x - lastX, y - lastY};
                    // The finger delta is mapped back through the inverse fit so the window moves
                    // in image pixels; mapVectors ignores translation. At scale 0.27, a 27 px drag
                    // moves the window 100 image pixels.
                    inverse.mapVectors(d);
                    dragWindow(d[0], d[1]);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragMode = NONE;
                    return true;
            }
            return false;
        }

        private void dragWindow(float dx, float dy) {
            float w = transformedBitmap.getWidth();
            float h = transformedBitmap.getHeight();
            // The minimum window side is a tenth of the shorter image side, for example 300 px for
            // 4000x3000.
            float min = Math.min(w, h) / 10f;
            RectF r = new RectF(cropRect);
            if (dragMode == MOVE) {
                // The shift is clamped so the whole window stays inside the image at its current
                // size.
                dx = Math.max(-r.left, Math.min(w - r.right, dx));
                dy = Math.max(-r.top, Math.min(h - r.bottom, dy));
                r.offset(dx, dy);
            } else {
                boolean left = dragMode == LEFT_TOP || dragMode == LEFT_BOTTOM;
                boolean top = dragMode == LEFT_TOP || dragMode == RIGHT_TOP;
                if (left) {
                    // Each dragged edge stays inside the image and at least min away from the
                    // opposite edge.
                    r.left = Math.max(0, Math.min(r.right - min, r.left + dx));
                } else {
                    r.right = Math.min(w, Math.max(r.left + min, r.right + dx));
                }
                if (top) {
                    r.top = Math.max(0, Math.min(r.bottom - min, r.top + dy));
                } else {
                    r.bottom = Math.min(h, Math.max(r.top + min, r.bottom + dy));
                }
                if (fixAspectRatio && aspectX > 0 && aspectY > 0) {
                    float ratio = (float) aspectX / aspectY;
                    // The height follows the width; the window shrinks if that leaves the image.
                    float height = r.width() / ratio;
                    if (top) {
                        r.top = r.bottom - height;
                        // If the new top would leave the image, the height is cut to fit and the
                        // width is recomputed from it, moving only the dragged vertical edge.
                        if (r.top < 0) {
                            r.top = 0;
                            float width = r.height() * ratio;
                            if (left) r.left = r.right - width; else r.right = r.left + width;
                        }
                    } else {
                        r.bottom = r.top + height;
                        // The same fallback as above, for a bottom edge pushed past the image.
                        if (r.bottom > h) {
                            r.bottom = h;
                            float width = r.height() * ratio;
                            if (left) r.left = r.right - width; else r.right = r.left + width;
                        }
                    }
                }
            }
            // The work is done on a copy and written back in one step once every limit and the
            // ratio have been applied.
            cropRect.set(r);
        }
    }
}
