/*
 * Builds the editor's menu lists, saves and restores the chosen crop aspect ratio in preferences,
 * draws face overlays onto a bitmap, and holds the editing state of one photo. Each static getter
 * returns a new list of MenuItem2 subclasses keyed by strings such as MENU_CROP. getCropMenus
 * reads the saved aspect so that the matching ratio item comes up selected. In EditState, a menu
 * first marks an edit pending; then updateFromView stores what the CropImageView shows, or
 * revertPendingEdit drops it. renderPreview takes the filtered or cropped bitmap and passes it
 * through applyOverlays when overlays are set.
 */
package com.lantavel.colorcam.engine.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.camera.FaceOverlay;
import com.lantavel.colorcam.engine.edit.adjust.AdjustFilterApplier;
import com.lantavel.colorcam.engine.edit.AdjustFilterFactory;
import com.lantavel.colorcam.engine.edit.adjust.AdjustType;
import com.lantavel.colorcam.engine.edit.cropper.CropImageView;
import com.lantavel.colorcam.engine.filter.FilterFactory;
import com.lantavel.colorcam.engine.filter.FilterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class EditMenuFactory {

    /**
     * Returns a new list on every call, in toolbar order. Every entry is a SimpleMenuItem with no
     * range.
     */
    public static List<MenuItem2> getBeautyMenus(){
        List<MenuItem2> menu = new ArrayList<>();

        menu.add(new SimpleMenuItem("MENU_SMOOTH", R.drawable.ic_smooth, R.string.photo_beauty_smooth));
        menu.add(new SimpleMenuItem("MENU_WHITE", R.drawable.ic_white, R.string.photo_beauty_white));
        menu.add(new SimpleMenuItem("MENU_FRECKLE_REMOVING", R.drawable.ic_acne, R.string.photo_beauty_acne));
        menu.add(new SimpleMenuItem("MENU_HAIR_COLOR", R.drawable.ic_haircolor, R.string.photo_beauty_hair_color));
        menu.add(new SimpleMenuItem("MENU_LIPSTICK", R.drawable.ic_lipstick, R.string.photo_beauty_lipstick));
        menu.add(new SimpleMenuItem("MENU_EYE_SHADOW", R.drawable.ic_eyeshadow, R.string.photo_beauty_eye_shadow));
        menu.add(new SimpleMenuItem("MENU_EYE_LASH", R.drawable.ic_eye_lash, R.string.photo_beauty_eye_lash));
        menu.add(new SimpleMenuItem("MENU_CON", R.drawable.ic_con, R.string.photo_beauty_con));

        return menu;
    }

    /**
     * Also returns a fresh list of SimpleMenuItem entries, so callers may change it freely.
     */
    public static List<MenuItem2> getSlimMenus(){
        List<MenuItem2> menu = new ArrayList<>();

        menu.add(new SimpleMenuItem("MENU_SLIM", R.drawable.ic_slim, R.string.photo_beauty_slim));
        menu.add(new SimpleMenuItem("MENU_SWELL", R.drawable.ic_swell, R.string.photo_beauty_swell));
        menu.add(new SimpleMenuItem("MENU_TALLER", R.drawable.ic_taller, R.string.photo_beauty_taller));
        menu.add(new SimpleMenuItem("MENU_MALE_ABS", R.drawable.ic_male_abs, R.string.photo_beauty_male_abs));
        menu.add(new SimpleMenuItem("MENU_FEMALE_ABS", R.drawable.ic_female_abs, R.string.photo_beauty_female_abs));
        menu.add(new SimpleMenuItem("MENU_PECS", R.drawable.ic_pecs, R.string.photo_beauty_pecs));

        return menu;
    }

    /**
     * Crop and rotate are plain MenuItem2 entries, blur is a SimpleMenuItem, and the rest are
     * AdjustMenuItem. Items built with the short constructor span -100 to 100 and start at 0.
     * Vignette, fade and sharpen start at 0 and span 0 to 100.
     */
    public static List<MenuItem2> getAdjustMenus(){
        List<MenuItem2> menu = new ArrayList<>();

        menu.add(new MenuItem2("MENU_CROP", R.drawable.ic_crop, R.string.photo_adjust_crop));
        menu.add(new MenuItem2("MENU_ROTATE", R.drawable.ic_rotate, R.string.photo_adjust_rotate));
        menu.add(new AdjustMenuItem("MENU_BRIGHTNESS", R.drawable.ic_brightness, R.string.photo_adjust_brightness));
        menu.add(new AdjustMenuItem("MENU_CONTRAST", R.drawable.ic_contrast, R.string.photo_adjust_contrast));
        menu.add(new AdjustMenuItem("MENU_VIGNETTE", R.drawable.ic_vignette, R.string.photo_adjust_vignette, 0, 0, 100));
        menu.add(new SimpleMenuItem("MENU_BLUR", R.drawable.ic_blur, R.string.photo_adjust_blur));
        menu.add(new AdjustMenuItem("MENU_FADE", R.drawable.ic_fade, R.string.photo_adjust_fade, 0, 0, 100));
        menu.add(new AdjustMenuItem("MENU_TEMPERATURE", R.drawable.ic_temperature, R.string.photo_adjust_temperature));
        menu.add(new AdjustMenuItem("MENU_SATURATION", R.drawable.ic_saturation, R.string.photo_adjust_saturation));
        menu.add(new AdjustMenuItem("MENU_SHARPEN", R.drawable.ic_sharpen, R.string.photo_adjust_sharpen, 0, 0, 100));

        return menu;
    }

    /**
     * Reads the saved aspect once and gives it to every item, and all six pairs differ, so at most
     * one item comes out selected. With nothing saved, the default -1:-1 matches the free item.
     * After saveCropAspect(16, 9), only MENU_CROP_16_9 is selected. A null result from
     * loadCropAspect selects none.
     */
    public static List<MenuItem2> getCropMenus(){
        List<MenuItem2> menu = new ArrayList<>();

        int[] savedAspect = loadCropAspect();
        // Free cropping is encoded as -1 by -1, the same pair that loadCropAspect falls back to.
        menu.add(new CropRatioMenuItem("MENU_CROP_FREE", R.drawable.ic_crop_free, R.string.photo_crop_free, -1, -1, savedAspect));
        menu.add(new CropRatioMenuItem("MENU_CROP_DIN", R.drawable.ic_crop_din, R.string.photo_crop_din, 1, 1, savedAspect));
        menu.add(new CropRatioMenuItem("MENU_CROP_9_16", R.drawable.ic_crop_16_9, R.string.photo_crop_9_16, 9, 16, savedAspect));
        menu.add(new CropRatioMenuItem("MENU_CROP_3_4", R.drawable.ic_crop_4_3, R.string.photo_crop_3_4, 3, 4, savedAspect));
        menu.add(new CropRatioMenuItem("MENU_CROP_16_9", R.drawable.ic_crop_16_9, R.string.photo_crop_16_9, 16, 9, savedAspect));
        menu.add(new CropRatioMenuItem("MENU_CROP_4_3", R.drawable.ic_crop_4_3, R.string.photo_crop_4_3, 4, 3, savedAspect));

        return menu;
    }

    public static List<MenuItem2> getRotateMenus(){
        List<MenuItem2> menu = new ArrayList<>();

        menu.add(new MenuItem2("MENU_ROTATE_LEFT", R.drawable.ic_rotate_left, R.string.photo_rotate_left));
        menu.add(new MenuItem2("MENU_ROTATE_RIGHT", R.drawable.ic_rotate_right, R.string.photo_rotate_right));
        menu.add(new MenuItem2("MENU_ROTATE_HORIZONTAL", R.drawable.ic_rotate_vertical, R.string.photo_rotate_horizontal));
        menu.add(new MenuItem2("MENU_ROTATE_VERTICAL", R.drawable.ic_rotate_vertical, R.string.photo_rotate_vertical));

        return menu;
    }

    /**
     * Stores the pair as the text "X:Y", so 3 and 4 become "3:4". loadCropAspect splits on the
     * colon to read it back, and the free ratio is saved as "-1:-1".
     */
    public static void saveCropAspect(int aspectX, int aspectY) {
        String aspect = aspectX + ":" + aspectY;
        Preferences.getDefault().putString("cropAspectRadio", aspect);
    }

    /**
     * Returns {x, y} parsed from the stored text, or {-1, -1} when nothing was saved. It returns
     * null when the text is empty or does not split into exactly two parts. Integer.parseInt
     * throws NumberFormatException if either part is not a whole number.
     */
    public static int[] loadCropAspect() {
        final String aspect = Preferences.getDefault().getString("cropAspectRadio", "-1:-1");
        if (!TextUtils.isEmpty(aspect)) {
            String[] wh = aspect.split(":");
            if (wh != null && wh.length == 2) {
                return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
            }
        }
        return null;
    }

    /**
     * Returns a new bitmap with every overlay drawn over a copy of the input. It returns the same
     * bitmap object when the list is empty or the bitmap is null. Overlay rects are in a
     * targetWidth by targetHeight space in which the image is fitted and centered; each rect has
     * the centering offset removed, the orientation undone and the scale changed to bitmap pixels.
     * overlays must not be null, since its size is read before anything else.
     */
    public static Bitmap applyOverlays(Bitmap bitmap, int orientation, int targetWidth, int targetHeight, List<FaceOverlay> overlays) {
        if (overlays.size() == 0 || bitmap == null) {
            return bitmap;
        }

        // For 90 and 270 degrees the target sides are swapped, so targetX:targetY is compared with
        // the bitmap's aspect in the same frame.
        final float targetX;
        final float targetY;
        if (orientation == 90 || orientation == 270) {
            targetX = targetHeight;
            targetY = targetWidth;
        } else {
            targetX = targetWidth;
            targetY = targetHeight;
        }

        final float xRate, yRate;
        final float xOffset, yOffset;
        // If the bitmap is relatively wider than the target, its width fills targetX and the
        // leftover height is split evenly above and below; otherwise the height fills and the
        // leftover width is split left and right. Example: a 1000x500 bitmap in a 1080x1920 target
        // at orientation 0 gives 2.0 > 0.5625, so xRate = yRate = 1000/1080 ≈ 0.926 and yOffset =
        // (1920 - 540) / 2 = 690.
        if ((float) bitmap.getWidth() / bitmap.getHeight() > targetX / targetY) {
            xOffset = 0;
            xRate = bitmap.getWidth() / targetX;
            yRate = xRate;
            yOffset = (targetY - bitmap.getHeight() / xRate) / 2;
        } else {
            yOffset = 0;
            yRate = bitmap.getHeight() / targetY;
            xRate = yRate;
            xOffset = (targetX - bitmap.getWidth() / xRate) / 2;
        }

        // Draws into a new bitmap of the same size and config, so the input bitmap is left
        // unchanged.
        final Bitmap resizedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        final Canvas canvas = new Canvas(resizedBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        for (FaceOverlay faceOverlay : overlays) {
            Drawable overlayDrawable = faceOverlay.getDrawable();
            RectF overlayRect = faceOverlay.getRect();
            // Moves the rect into the fitted image area. With the example above, a top edge of 800
            // becomes 110.
            overlayRect.offset(-xOffset, -yOffset);
            float l, t, r, b;
            // Each branch maps the rect from the shown orientation back to the image's own axes,
            // keeping left below right and top below bottom. For 180 both axes are mirrored: x
            // from 100 to 300 with targetX 1080 becomes 780 to 980.
            if (orientation == 90) {
                l = overlayRect.top;
                t = targetY - overlayRect.right;
                r = overlayRect.bottom;
                b = targetY - overlayRect.left;
            } else if (orientation == 180) {
                l = targetX - overlayRect.right;
                t = targetY - overlayRect.bottom;
                r = targetX - overlayRect.left;
                b = targetY - overlayRect.top;
            } else if (orientation == 270) {
                l = targetX - overlayRect.bottom;
                t = overlayRect.left;
                r = targetX - overlayRect.top;
                b = overlayRect.right;
            } else {
                l = overlayRect.left;
                t = overlayRect.top;
                r = overlayRect.right;
                b = overlayRect.bottom;
            }

            // Converts view units to bitmap pixels. The fit test above sets xRate and yRate equal.
            RectF rect = new RectF(l * xRate, t * yRate, r * xRate, b * yRate);
            // For quarter turns the rect is rebuilt about the same center with width and height
            // swapped, so the drawable keeps its upright proportions before the matrix turns it.
            if (orientation == 90 || orientation == 270) {
                rect = new RectF(rect.centerX() - rect.height() / 2, rect.centerY() - rect.width() / 2,
                        rect.centerX() + rect.height() / 2, rect.centerY() + rect.width() / 2);
            }
            // Rotates by the overlay's own angle minus the image orientation, pivoting on the rect
            // center. An overlay at 0 degrees on a 90-degree image is drawn turned by -90.
            Matrix matrix = createRotationMatrix(rect.centerX(), rect.centerY(), faceOverlay.getRotation() - orientation);
            // Saving and restoring around each concat keeps one overlay's rotation from carrying
            // into the next.
            final int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(matrix);
            // Bounds are truncated to whole pixels, since Drawable.setBounds takes ints.
            overlayDrawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            overlayDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        return resizedBitmap;
    }

    /**
     * Translates to the origin, rotates in degrees, then translates back. The post calls apply in
     * the order written, so the turn pivots on (x, y).
     */
    private static Matrix createRotationMatrix(float x, float y, float rotation) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postTranslate(-x, -y);
        rotationMatrix.postRotate(rotation);
        rotationMatrix.postTranslate(x, y);

        return rotationMatrix;
    }

    /**
     * Base menu entry: menuKey names the action, and iconRes and titleRes are Android resource
     * ids. The range fields use -1 to mean unset.
     */
    public static class MenuItem2 {
        public String menuKey;
        public int iconRes;
        public int titleRes;

        // Optional attributes
        public boolean selected;
        public int rangeMin = -1;
        public int rangeMax = -1;
        public int rangeDefault = -1;

        public MenuItem2(String menuKey, int iconRes, int titleRes) {
            this(menuKey, iconRes, titleRes, -1, -1, -1);
        }

        public MenuItem2(String menuKey, int iconRes, int titleRes, int rangeMin, int rangeMax, int rangeDefault) {
            this.menuKey = menuKey;
            this.iconRes = iconRes;
            this.titleRes = titleRes;

            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.rangeDefault = rangeDefault;
        }

        /**
         * True only when all three range values differ from -1. Every item built in this file goes
         * through the three-argument constructor, so this is false for all of them.
         */
        public boolean hasRange() {
            return rangeMin != -1 && rangeMax != -1 && rangeDefault != -1;
        }
    }

    /**
     * Differs from MenuItem2 only in its type.
     */
    public static class SimpleMenuItem extends MenuItem2 {
        public SimpleMenuItem(String menuKey, int iconRes, int titleRes) {
            super(menuKey, iconRes, titleRes);
        }
    }

    /**
     * Crop ratio choice. An aspectX and aspectY of -1 mean free cropping, as getCropMenus builds
     * it.
     */
    public static class CropRatioMenuItem extends MenuItem2 {
        public int aspectX;
        public int aspectY;

        public CropRatioMenuItem(String menuKey, int iconRes, int titleRes, int aspectX, int aspectY, int[] savedAspect) {
            super(menuKey, iconRes, titleRes);
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            // Selected only when savedAspect holds exactly this item's pair; a null or
            // wrong-length array leaves it false.
            selected = savedAspect != null && savedAspect.length == 2 && savedAspect[0] == aspectX && savedAspect[1] == aspectY;
        }
    }

    /**
     * Slider item: adjustValue is the start value and minValue to maxValue is the span. These
     * fields are separate from MenuItem2's range fields, which stay -1 here.
     */
    public static class AdjustMenuItem extends MenuItem2 {
        public int adjustValue = 0;
        public int minValue = -100;
        public int maxValue = 100;

        public AdjustMenuItem(String menuKey, int iconRes, int titleRes) {
            super(menuKey, iconRes, titleRes);
        }

        public AdjustMenuItem(String menuKey, int iconRes, int titleRes, int adjustValue, int minValue, int maxValue) {
            super(menuKey, iconRes, titleRes);
            this.adjustValue = adjustValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    /**
     * Editing state of one photo. Stored values live in plain fields. cropPending, rotatePending
     * and adjustPending track an edit the CropImageView shows but that has not been stored yet.
     */
    public static class EditState {
        // just one filter could be applied at the same time
        private FilterInfo filterInfo;
        /**
         * Keeps one strength per filter, keyed by FilterInfo, so lookups depend on FilterInfo's
         * equals and hashCode.
         */
        private Map<FilterInfo, Integer> filterValues = new HashMap<FilterInfo, Integer>();

        // ----- Adjust Menu State -----
        public int brightness;
        public int contrast;
        public int vignette;
        public int whiteBalance;
        public int saturation;
        public int sharpen;
        public int fade;

        // ----- Crop & Rotate Menu State -----
        private Bitmap cropBitmap;
        /**
         * cropPoints, cropRect and the aspect fields are filled by setCropState from the crop view
         * when a crop is stored.
         */
        public float[] cropPoints;
        public Rect cropRect;
        // aspect
        public int aspectX;
        public int aspectY;
        public boolean aspectFixed;

        // rotate state
        public int rotation;
        /**
         * Each stored flip toggles its flag, so two flips on the same axis cancel out.
         */
        public boolean flipHorizontal;
        public boolean flipVertical;

        // bitmaps
        private Bitmap sourceBitmap;
        /**
         * When set, filterBitmap takes the place of sourceBitmap as the display and preview base.
         * applyBitmap fills it with a full-screen editor's result.
         */
        private Bitmap filterBitmap;

        // overlays drawn onto the rendered bitmap
        public List<FaceOverlay> overlays;
        /**
         * The size of the space the overlay rects are measured in; it is passed to applyOverlays.
         */
        private int targetWidth;
        private int targetHeight;

        // pending operations
        private boolean cropPending;
        private boolean rotatePending;
        private boolean adjustPending;
        /**
         * Names which adjust field updateFromView writes. It is set together with adjustPending
         * and cleared with it.
         */
        private AdjustType adjustType;

        /**
         * Prefers the filter result over the original. Unlike getPreviewBitmap, it ignores the
         * crop result.
         */
        public Bitmap getDisplayBitmap() {
            return filterBitmap != null ? filterBitmap : sourceBitmap;
        }

        public Bitmap getSourceBitmap() {
            return sourceBitmap;
        }

        public void setSourceBitmap(Bitmap sourceBitmap) {
            this.sourceBitmap = sourceBitmap;
        }

        /**
         * A new base image makes crop and rotation from the previous one meaningless, so all
         * geometry state is cleared. Adjust values, the filter choice and the overlays are kept.
         */
        public void setFilterBitmap(Bitmap filterBitmap) {
            this.filterBitmap = filterBitmap;
            // 使用滤镜bitmap时，重置图片编辑状态
            cropBitmap = null;
            cropPoints = null;
            cropRect = null;
            aspectX = 0;
            aspectY = 0;
            aspectFixed = false;
            rotation = 0;
            flipHorizontal = false;
            flipVertical = false;
        }

        public void setFilterInfo(FilterInfo filterInfo) {
            this.filterInfo = filterInfo;
        }

        public FilterInfo getFilterInfo() {
            return filterInfo;
        }

        /**
         * Builds the whole adjust group only to count it, so each call creates one filter per
         * non-zero adjust value.
         */
        private boolean hasFilterOrAdjust() {
            return (filterInfo != null || buildAdjustFilters().getFilterCount() > 0);
        }

        /**
         * Counts the filter choice, any non-zero adjust value, or a replaced base image. Crop,
         * rotation and flips are reported by hasGeometryEdits.
         */
        public boolean hasEdits() {
            return hasFilterOrAdjust() || filterBitmap != null;
        }

        /**
         * A crop result exists after any stored crop or rotate, because updateFromView renders
         * cropBitmap in both cases.
         */
        public boolean hasGeometryEdits() {
            return cropBitmap != null || rotation != 0 || flipHorizontal || flipVertical;
        }

        /**
         * Adds one filter per non-zero value in a fixed order: brightness, contrast, vignette,
         * white balance, saturation, sharpen, fade. With every value at 0 the group is empty,
         * which callers test through getFilterCount.
         */
        private GPUImageFilterGroup buildAdjustFilters() {
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
            if (brightness != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.BRIGHTNESS, brightness));
            }
            if (contrast != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.CONTRAST, contrast));
            }
            if (vignette != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.VIGNETTE, vignette));
            }
            if (whiteBalance != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.WHITE_BALANCE, whiteBalance));
            }
            if (saturation != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.SATURATION, saturation));
            }
            if (sharpen != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.SHARPEN, sharpen));
            }
            if (fade != 0) {
                filterGroup.addFilter(createAdjustFilter(AdjustType.FADE, fade));
            }
            return filterGroup;
        }

        /**
         * Creates the filter for the type using the application context and sets the value through
         * AdjustFilterApplier. The applier is not kept; the configured filter is returned.
         */
        private GPUImageFilter createAdjustFilter(AdjustType type, int value) {
            GPUImageFilter filter = AdjustFilterFactory.createFilter(AppContext.getContext(), type);
            AdjustFilterApplier applier = new AdjustFilterApplier(filter);
            applier.setValue(value);
            return filter;
        }

        /**
         * Returns the adjust group with the selected effect appended last, the effect alone when
         * no adjust value is set, or null when neither exists. Example: brightness 20 plus a
         * filter gives a group of two, and GPUImageFilterGroup runs brightness first.
         */
        public GPUImageFilter buildFinalFilter() {
            GPUImageFilterGroup adjustFilters = buildAdjustFilters();
            if (adjustFilters.getFilterCount() > 0) {
                if (filterInfo != null) {
                    adjustFilters.addFilter(FilterFactory.createEffect(filterInfo));
                }
                return adjustFilters;
            } else {
                return filterInfo != null ? FilterFactory.createEffect(filterInfo) : null;
            }
        }

        public void setOverlays(List<FaceOverlay> overlays, int targetWidth, int targetHeight) {
            this.overlays = overlays;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        private boolean hasOverlays() {
            return overlays != null && overlays.size() > 0;
        }

        /**
         * Stores crop geometry only. It does not touch cropBitmap or clear any pending flag.
         */
        public void setCropState(float[] cropPoints, Rect cropRect, boolean aspectFixed, int aspectX, int aspectY) {
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.aspectFixed = aspectFixed;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
        }

        /**
         * Order of precedence: crop result, then filter result, then original.
         */
        private Bitmap getPreviewBitmap() {
            return cropBitmap != null ? cropBitmap : (filterBitmap != null ? filterBitmap : sourceBitmap);
        }

        /**
         * When a filter applies and the crop view holds an image, the preview comes from the
         * GPUImageView's rendered output, so adjust and filter effects are included. Otherwise it
         * uses the plain preview bitmap. Overlays are drawn with orientation 0, and the result may
         * be null if no bitmap is set.
         */
        public Bitmap renderPreview(CropImageView cropImageView, GPUImageView gpuImageView) {
            Bitmap sourceBitmap;
            GPUImageFilter filter = buildFinalFilter();
            if (filter != null && cropImageView.getOriginBitmap() != null) {
                sourceBitmap = gpuImageView.getBitmapWithFilterApplied();
            } else {
                sourceBitmap = getPreviewBitmap();
            }

            if (hasOverlays()) {
                sourceBitmap = applyOverlays(sourceBitmap, 0, targetWidth, targetHeight, overlays);
            }

            return sourceBitmap;
        }

        /**
         * Pending operations are stored by updateFromView or discarded by revertPendingEdit.
         */
        public void markCropPending() {
            cropPending = true;
        }

        public void markRotatePending() {
            rotatePending = true;
        }

        /**
         * Records which adjust field updateFromView should fill from the view's filter value.
         */
        public void markAdjustPending(AdjustType type) {
            adjustPending = true;
            adjustType = type;
        }

        /**
         * Shows the last cropped result again (or resets the view) and drops the pending operation.
         * @param cropImageView view to reset
         */
        public void revertPendingEdit(CropImageView cropImageView) {
            // Only a pending crop with an earlier result restores that result. A pending rotate or
            // adjust, or a first crop, resets the view to its image. The view then leaves edit
            // mode with the overlay hidden.
            if (cropPending && cropBitmap != null) {
                cropImageView.setEditBitmap(cropBitmap, this, true);
            } else {
                cropImageView.resetImage();
            }

            cropImageView.resetPendingTransform();
            cropImageView.setShowCropOverlay(false);
            cropImageView.setEditingFinished(true);
            clearPendingFlags();
        }

        /**
         * Update values from the crop view
         * @param cropImageView view to update from
         */
        public void updateFromView(CropImageView cropImageView) {
            // Crop and rotate both end by rendering the view's cropped image into cropBitmap. If
            // both flags are set, only the crop state is recorded, because the branches below are
            // exclusive.
            if (cropPending || rotatePending) {
                // remember the crop state shown by the view
                if (cropPending) {
                    setCropState(cropImageView.getCropPoints(), cropImageView.getCropRect(), cropImageView.isFixAspectRatio(),
                            cropImageView.getAspectRatio().first, cropImageView.getAspectRatio().second);
                }
                else if (rotatePending) {
                    // Adds the view's turn to the stored rotation modulo 360: 270 plus 180 gives
                    // 450 % 360 = 90.
                    rotation = (rotation + cropImageView.getRotatedDegrees()) % 360;
                    if (cropImageView.isFlippedVertically()) {
                        flipVertical = !flipVertical;
                    }
                    if (cropImageView.isFlippedHorizontally()) {
                        flipHorizontal = !flipHorizontal;
                    }
                }

                // Read after the state is recorded. The result replaces any earlier cropBitmap and
                // is handed back to the view as its edit bitmap.
                cropBitmap = cropImageView.getCroppedImage(0, 0);
                cropImageView.setEditBitmap(cropBitmap, this, true);
                cropImageView.setShowCropOverlay(false);
            } else if (adjustPending) {
                switch (adjustType) {
                    case BRIGHTNESS:
                        brightness = cropImageView.getFilterValue();
                        break;
                    case CONTRAST:
                        contrast = cropImageView.getFilterValue();
                        break;
                    case VIGNETTE:
                        vignette = cropImageView.getFilterValue();
                        break;
                    case WHITE_BALANCE:
                        whiteBalance = cropImageView.getFilterValue();
                        break;
                    case SATURATION:
                        saturation = cropImageView.getFilterValue();
                        break;
                    case SHARPEN:
                        sharpen = cropImageView.getFilterValue();
                        break;
                    case FADE:
                        fade = cropImageView.getFilterValue();
                        break;
                }
                cropImageView.setFilter(buildFinalFilter());
            }

            // Runs on every path, including when nothing was pending.
            cropImageView.setEditingFinished(true);
            clearPendingFlags();
        }

        /**
         * Resets all pending markers, so the next menu starts with no edit in progress.
         */
        private void clearPendingFlags() {
            cropPending = false;
            rotatePending = false;
            adjustPending = false;
            adjustType = null;
        }

        // ---------- Filter Menu States ----------
        public void setFilterValue(int value) {
            // Saves the value under the currently selected filter. Call setFilterInfo first; a
            // null filterInfo is stored as a null key, which HashMap accepts.
            filterValues.put(filterInfo, value);
        }

        public int getFilterValue(FilterInfo filterInfo) {
            // Returns -1 when the filter has no saved value, so callers can tell that case apart
            // from a stored 0.
            Integer value = filterValues.get(filterInfo);
            return value == null ? -1 : value;
        }

        // ---------- Adjust Menu States ----------
        public int getAdjustValue(AdjustType adjustType) {
            // Reads the stored value, not the view's pending slider position. A type with no field
            // here gives 0.
            switch (adjustType) {
                case BRIGHTNESS:
                    return brightness;
                case CONTRAST:
                    return contrast;
                case VIGNETTE:
                    return vignette;
                case WHITE_BALANCE:
                    return whiteBalance;
                case SATURATION:
                    return saturation;
                case SHARPEN:
                    return sharpen;
                case FADE:
                    return fade;
                default:
                    return 0;
            }
        }

        // ---------- Calls of the editor screen ----------
        public void discardChanges(CropImageView cropImageView) {
            // Drops whatever edit is pending, as revertPendingEdit does.
            revertPendingEdit(cropImageView);
        }

        public void applyChanges(CropImageView cropImageView) {
            // Stores whatever edit is pending, as updateFromView does.
            updateFromView(cropImageView);
        }

        /** A full-screen editor's result becomes the image that later edits start from. */
        public void applyBitmap(Bitmap bitmap) {
            setFilterBitmap(bitmap);
        }

        public boolean hasAppliedEdits() {
            // True after any stored filter, adjust value, new base image, crop, rotation or flip.
            return hasEdits() || hasGeometryEdits();
        }

        public boolean hasUnsavedChanges() {
            // True between a menu's mark call and the next updateFromView or revertPendingEdit.
            return cropPending || rotatePending || adjustPending;
        }

        public Bitmap getCropImage() {
            return cropBitmap;
        }

        public void onCropMenuShown() {
            // Opening a menu only marks the edit pending; nothing is stored until applyChanges.
            markCropPending();
        }

        public void onRotateMenuShown() {
            markRotatePending();
        }

        public void setCurrentAdjust(AdjustType type) {
            // Selects which adjust field the next applyChanges will write.
            markAdjustPending(type);
        }

        public void release() {
            releaseBitmaps();
        }

        public void releaseBitmaps() {
            // Only drops the references; recycle is not called here. Adjust values, the filter
            // choice and the pending flags are kept.
            sourceBitmap = null;
            filterBitmap = null;
            cropBitmap = null;
        }
    }
}
