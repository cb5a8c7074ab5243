/*
 * Lets the user inflate a circular region of a photo: a GPU image view renders the bitmap through
 * a swell distortion filter, and a transparent overlay draws a movable, resizable circle above it.
 * Dragging inside the circle moves it and dragging its handle resizes it; either one turns the
 * circle's position and radius into fractions of the fitted image and passes them to
 * onSwellChange. The toolbar seek bar then feeds those fractions and its progress into the filter,
 * and the undo and redo buttons step through the filter's history. onInit must run before the
 * overlay and the toolbar are used, since both rely on the GPU view and filter it creates. A
 * second filter that never receives swells is rendered while comparing.
 */
package com.lantavel.colorcam.widget.beauty;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.widget.CustomSeekBar;
import com.lantavel.colorcam.widget.CustomSeekBar.OnSeekBarChangeListener;
import com.lantavel.colorcam.widget.FilterGpuImageView;

import jp.co.cyberagent.android.gpuimage.SwellDistortionFilter;

/**
 * 美体的编辑
 */
public class BeautySwellView extends BaseImageEditView implements OnSeekBarChangeListener {

    public BeautySwellView(Context context) {
        super(context);
    }

    public BeautySwellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautySwellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final String TAG = "BeautySwellView";
    private CustomSeekBar seekBar;
    private ImageView redoButton;
    private ImageView undoButton;
    private FilterGpuImageView zoomGPUImageView;
    private SwellCoverView swellCoverView;

    /**
     * Receives no swells in this class; onCompareBegin renders through it in place of filter.
     */
    private SwellDistortionFilter originalFilter;
    /**
     * Collects the swells and their undo/redo history; the GPU view renders through it except
     * while comparing.
     */
    private SwellDistortionFilter filter;

    /**
     * Source image; its pixel width and height are combined with the base matrix to turn overlay
     * lengths into image fractions.
     */
    private Bitmap bitmap;

    /**
     * Circle radius as a fraction of the image width at base scale, as passed to the filter.
     */
    private float lastRadiusRatio = 0;
    /**
     * Circle center as fractions of image width and height; 0.5, 0.5 is the middle of the image.
     */
    private PointF centerPointRatio;

    /**
     * True when the next seek bar change must start a new swell instead of adjusting the last one;
     * set after the circle moves and after undo or redo.
     */
    private boolean shouldAddNewCoordinateToFilter = true;

    @Override
    protected void onInit() {
        // The GPU view added below shows the image in place of the plain image view.
        imageView.setVisibility(INVISIBLE);

        filter = new SwellDistortionFilter();
        originalFilter = new SwellDistortionFilter();
        zoomGPUImageView = new FilterGpuImageView(getContext());
        zoomGPUImageView.setMaxScale(10f);
        zoomGPUImageView.setBackgroundColor(getResources().getColor(R.color.photo_edit_image_bg));
        zoomGPUImageView.setFilter(filter);
        gpuImageViewContainer.addView(zoomGPUImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        centerPointRatio = new PointF();
        centerPointRatio.set(0.5f, 0.5f);
    }

    @Override
    protected void onInputImage(Bitmap input) {
        // Kept because the overlay reads its pixel size when converting coordinates, so it must be
        // set before the circle is dragged or laid out.
        bitmap = input;
        zoomGPUImageView.setImage(bitmap);
    }

    @Override
    public Bitmap generateFinalImage() {

        // Captures whatever the GPU view currently renders, so calling this during a compare would
        // return the unswelled image.
        return zoomGPUImageView.captureBitmap();
    }

    @Override
    protected void onConstructToolbar(RelativeLayout toolbarContainer) {
        View toolbarContentView = View.inflate(getContext(), R.layout.layout_body_swell, toolbarContainer);
        seekBar = (CustomSeekBar) toolbarContentView.findViewById(R.id.body_swell_seek_bar);
        seekBar.setOnProgressChangedListener(this);
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout overlayContainer) {
        swellCoverView = new SwellCoverView(getContext());
        overlayContainer.addView(swellCoverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The circle's screen position is derived from the display matrix, so every zoom or pan
        // must redraw the overlay.
        zoomGPUImageView.setOnMatrixChangedListener(rect -> swellCoverView.invalidate());

        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        overlayContainer.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.setMargins(0, DisplayUtils.getInstance().dpToPx(10), 0, 0);

        undoButton = new ImageButton(getContext());
        redoButton = new ImageButton(getContext());
        undoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_undo));
        redoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_redo));
        undoButton.setBackgroundColor(Color.TRANSPARENT);
        redoButton.setBackgroundColor(Color.TRANSPARENT);
        Space space = new Space(getContext());

        layout.addView(undoButton);
        layout.addView(space, DisplayUtils.getInstance().dpToPx(15), ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(redoButton);

        undoButton.setOnClickListener((view) -> undoSwell(view));
        redoButton.setOnClickListener((view) -> redoSwell(view));
        // Initial enabled state comes straight from the filter's history.
        updateUndoAndRedoButtonState();
    }

    private void updateUndoAndRedoButtonState() {
        undoButton.setEnabled(canUndo());
        redoButton.setEnabled(canRedo());
    }

    private void undoSwell(View view) {
        filter.undo();
        updateUndoAndRedoButtonState();
        zoomGPUImageView.requestRender();
        // The slider is reset and the flag set, so the next slider change adds a new swell rather
        // than altering the one just restored.
        seekBar.resetProgress();

        shouldAddNewCoordinateToFilter = true;
    }

    private void redoSwell(View view) {
        filter.redo();
        updateUndoAndRedoButtonState();
        zoomGPUImageView.requestRender();
        seekBar.resetProgress();

        shouldAddNewCoordinateToFilter = true;
    }

    public boolean canUndo() {
        return filter.canUndo();
    }

    public boolean canRedo() {
        return filter.canRedo();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Takes the radius fraction of the current circle once layout has sized the views, so a
        // slider change before any drag still has a radius to use.
        lastRadiusRatio = swellCoverView.getRadiusRatio();
        Logger.d(TAG, "onLayout lastRadiusRatio= " + lastRadiusRatio);
    }

    @Override
    public void onProgressChanged(int width, float progressFloat) {
        Logger.d(TAG, "onProgressChanged progress= " + width + " progressFloat= " + progressFloat);
        // The first change after the circle moves, or after undo or redo, goes through addSwell. Every
        // change, including that first one, then goes through updateSwell. Progress is mapped to a fraction;
        // for example, 50 becomes 0.5.
        if (shouldAddNewCoordinateToFilter) {
            filter.addSwell(lastRadiusRatio, centerPointRatio, progressFloat / 100);
            shouldAddNewCoordinateToFilter = false;
        }

        filter.updateSwell(lastRadiusRatio, centerPointRatio, progressFloat / 100);
        // Rendering on each change makes the preview follow the slider while it is dragged.
        zoomGPUImageView.requestRender();

    }

    @Override
    public void getProgressOnActionUp(int width, float progressFloat) {
        Logger.d(TAG, "getProgressOnActionUp progress= " + width + " progressFloat= " + progressFloat);
        enableCompareButton();
        // Button state is refreshed on release, after any swell added during the drag has entered
        // the filter's history.
        updateUndoAndRedoButtonState();
    }

    @Override
    public void getProgressOnFinally(int width, float progressFloat) {
        Logger.d(TAG, "getProgressOnFinally progress= " + width + " progressFloat= " + progressFloat);
    }

    /**
     * Called by the overlay on each scroll that moves or resizes the circle; resetting the slider
     * together with the flag makes the next slider change begin a fresh swell at the new spot.
     */
    private void onSwellChange(float ratioX, float ratioY, float ratioRadius) {
        Logger.d(TAG, "onSwellChange ratioX= " + ratioX + " ratioY= " + ratioY + " ratioRadius= " + ratioRadius);
        shouldAddNewCoordinateToFilter = true;
        centerPointRatio.set(ratioX, ratioY);
        lastRadiusRatio = ratioRadius;

        seekBar.resetProgress();
    }

    @Override
    protected void onCompareBegin() {
        zoomGPUImageView.setFilter(originalFilter);
    }

    @Override
    protected void onCompareEnd() {
        zoomGPUImageView.setFilter(filter);
    }

    /**
     * Overlay that draws the circle and its handle and splits touches: a touch that starts on the
     * handle or inside the circle edits the circle, and any other touch is forwarded to the GPU
     * view for panning and zooming. Circle state lives in unzoomed view space and is mapped
     * through the display matrix for drawing.
     */
    private final class SwellCoverView extends AppCompatImageView {

        private Paint centerPaint;
        private Paint fillPaint;
        private Paint ringPaint;
        private Paint bitmapPaint;
        private GestureDetector gestureDetector;
        private GestureDetector.OnGestureListener gestureListener;

        private Bitmap normalBitmap;
        private Bitmap pressedBitmap;

        private boolean pressed = false;
        /**
         * Both flags are decided on ACTION_DOWN and kept for the whole gesture; in onScroll the
         * handle test wins over the circle test.
         */
        private boolean locateInDrag;
        private boolean locateInCircle;

        private Matrix transformMatrix;
        private Matrix inverseMatrix;


        /**
         * Reused buffers; mappedPoint is shared by getCenterX and getCenterY, so each call
         * overwrites the other's result.
         */
        private final float[] matrixValues = new float[9];
        private final float[] mappedPoint = new float[2];
        private final float[] touchPoint = new float[2];


        /**
         * Screen distance from the circle center to the finger at the previous event, used as the
         * denominator when resizing.
         */
        private float lastTouchDistance = 0.0f;

        /**
         * Offset of the circle center from the view center in unzoomed view space; radiusScale
         * multiplies the base radius of 100.
         */
        private float offsetX = 0.0f;
        private float offsetY = 0.0f;
        private float radiusScale = 1.0f;

        private boolean circleVisible = true;

        public SwellCoverView(Context context) {
            this(context, null);
        }

        public SwellCoverView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SwellCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaints();
        }

        private void initPaints() {
            centerPaint = new Paint();
            centerPaint.setAntiAlias(true);
            centerPaint.setDither(true);
            centerPaint.setColor(Color.WHITE);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.album_mark_color));

            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setDither(true);
            ringPaint.setColor(Color.WHITE);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(4.0f);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);

            normalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_swell_drag_normal);
            pressedBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_swell_drag_press);

            transformMatrix = new Matrix();
            inverseMatrix = new Matrix();

            gestureListener = createGestureListener();
            gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
            // With long press off, a held finger keeps producing scroll events instead of the
            // gesture being taken over by a long press.
            gestureDetector.setIsLongpressEnabled(false);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (circleVisible) {
                float cx = getCenterX();
                float cy = getCenterY();

                // The translucent fill shows only while a finger is down; a touch outside the
                // circle hides the whole circle, so in practice the fill appears only while
                // editing.
                if (pressed) {
                    canvas.drawCircle(cx, cy, getRadius(), fillPaint);
                }

                canvas.drawCircle(cx, cy, 4.0f, centerPaint);
                canvas.drawCircle(cx, cy, getRadius(), ringPaint);
                // The handle bitmap sits on the ring at 45 degrees below and right of the center.
                canvas.drawBitmap(getCurrentBitmap(), getBitmapLeft(), getBitmapTop(), bitmapPaint);
            }

            super.onDraw(canvas);
        }

        private Bitmap getCurrentBitmap() {
            return pressed ? pressedBitmap : normalBitmap;
        }

        public void setCircleVisible(boolean visible) {
            circleVisible = visible;
            invalidate();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    pressed = true;
                    lastTouchDistance = distanceTo(event);
                    locateInDrag = isInDragArea(event);
                    locateInCircle = isInsideCircle(lastTouchDistance);
                    Logger.d("SwellCoverView", "locateInDrag= " + locateInDrag + " locateInCircle= " + locateInCircle);
                    // A touch that misses both the circle and the handle hides the circle while
                    // the image is panned; ACTION_UP or ACTION_CANCEL shows it again.
                    if (!locateInDrag && !locateInCircle) {
                        setCircleVisible(false);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    pressed = false;
                    setCircleVisible(true);
                    break;
                }

                default:
                    break;
            }

            // Every event goes through the gesture detector, which calls onScroll for moves.
            gestureDetector.onTouchEvent(event);

            if (!locateInDrag && !locateInCircle) {
                //他没有拖动圆圈 那就让你底下的图片能拖动
                zoomGPUImageView.onTouchEvent(event);
            }

            // Returning true keeps the rest of the gesture coming here even when events are
            // forwarded to the GPU view.
            return true;
        }

        private class SwellGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e1 != null && e2 != null) {
                    if (locateInDrag) {
                        updateScale(e2);
                    } else if (locateInCircle) {
                        translateCircle(distanceX, distanceY);
                    }

                    if (locateInDrag || locateInCircle) {
                        // Mapping the screen center back through the inverted display matrix
                        // yields the unzoomed base point, the same space in which the base matrix
                        // places the fitted image.
                        touchPoint[0] = getCenterX();
                        touchPoint[1] = getCenterY();

                        zoomGPUImageView.getDisplayMatrix(transformMatrix).invert(inverseMatrix);
                        inverseMatrix.mapPoints(touchPoint);

                        float scale = matrixScale(zoomGPUImageView.getBaseMatrix(transformMatrix));
                        float imageWidth = bitmap.getWidth() * scale;
                        float imageHeight = bitmap.getHeight() * scale;

                        float imageLeft = matrixTranslateX(zoomGPUImageView.getBaseMatrix(transformMatrix));
                        float imageTop = matrixTranslateY(zoomGPUImageView.getBaseMatrix(transformMatrix));

                        // For example, a 1000 px wide bitmap fitted at base scale 0.5 spans 500;
                        // with imageLeft 40 and a center x of 290, ratioX is (290 - 40) / 500 =
                        // 0.5, and the default radius 100 gives ratioRadius 0.2. Both ratios
                        // divide by width, so the radius is relative to width only.
                        float ratioX = (touchPoint[0] - imageLeft) / imageWidth;
                        float ratioY = (touchPoint[1] - imageTop) / imageHeight;
                        float ratioRadius = getBaseRadius() / imageWidth;

                        onSwellChange(ratioX, ratioY, ratioRadius);
                    }

                    invalidate();
                } else {
                    Logger.e("SwellCoverView", "e1 or e2 is null!");
                }

                return false;
            }
        }

        /**
         * Maps the unzoomed center through the current display matrix to get its screen position.
         */
        private float getCenterX() {
            mappedPoint[0] = getBaseX();
            mappedPoint[1] = getBaseY();

            zoomGPUImageView.getDisplayMatrix(transformMatrix).mapPoints(mappedPoint);
            return mappedPoint[0];
        }

        private float getCenterY() {
            mappedPoint[0] = getBaseX();
            mappedPoint[1] = getBaseY();

            zoomGPUImageView.getDisplayMatrix(transformMatrix).mapPoints(mappedPoint);
            return mappedPoint[1];
        }

        /**
         * Only the horizontal scale of the display matrix is read, so the on-screen radius follows
         * horizontal zoom.
         */
        private float getRadius() {
            return getBaseRadius() * matrixScale(zoomGPUImageView.getDisplayMatrix(transformMatrix));
        }

        private float getBaseX() {
            // Integer division halves the width before the float offset is added; for example, a
            // width of 1081 gives 540.
            return getWidth() / 2 + offsetX;
        }

        private float getBaseY() {
            return getHeight() / 2 + offsetY;
        }

        private float getBaseRadius() {
            // At zoom 1 the radius is 100 view units times radiusScale.
            return 100 * radiusScale;
        }

        private float getBitmapLeft() {
            float halfWidth = (normalBitmap.getWidth() / 2);
            float radius = getRadius();
            float centerX = getCenterX();

            // Centers the handle on the ring point at 45 degrees: cos 45 is about 0.707, so with
            // radius 100 and a 40 px handle the left edge is centerX + 70.7 - 20. getBitmapTop
            // uses half the width as well.
            return (float) (radius * Math.cos(Math.toRadians(45))) + centerX - halfWidth;
        }

        private float getBitmapTop() {
            float halfWidth = (normalBitmap.getWidth() / 2);
            float radius = getRadius();
            float centerY = getCenterY();

            return (float) (radius * Math.sin(Math.toRadians(45))) + centerY - halfWidth;
        }

        private float matrixTranslateX(Matrix matrix) {
            return matrixValue(matrix, Matrix.MTRANS_X);
        }

        private float matrixTranslateY(Matrix matrix) {
            return matrixValue(matrix, Matrix.MTRANS_Y);
        }

        private float matrixScale(Matrix matrix) {
            return matrixValue(matrix, Matrix.MSCALE_X);
        }

        private float matrixValue(Matrix matrix, int index) {
            // Copies all nine matrix values into the shared array and returns the one at the given
            // index.
            matrix.getValues(matrixValues);
            return matrixValues[index];
        }

        private GestureDetector.OnGestureListener createGestureListener() {
            return new SwellCoverView.SwellGestureListener();
        }

        public float getRadiusRatio() {
            // Same radius fraction as onScroll computes, read by the outer onLayout; it needs
            // bitmap to be set, and because the base matrix does not include the user's zoom,
            // zooming alone leaves it unchanged.
            float scale = matrixScale(zoomGPUImageView.getBaseMatrix(transformMatrix));
            float imageWidth = scale * bitmap.getWidth();
            return getBaseRadius() / imageWidth;
        }

        private void updateScale(MotionEvent event) {
            float distance = distanceTo(event);
            // Scales the radius by the change in finger distance from the center; moving from 50
            // px to 75 px multiplies radiusScale by 1.5.
            radiusScale = distance / lastTouchDistance * radiusScale;
            lastTouchDistance = distance;
        }

        private void translateCircle(float distanceX, float distanceY) {
            // Dividing by the display scale turns a screen drag into unzoomed space; at zoom 2 a
            // 10 px drag moves the offset by 5.
            float scale = 1.0f / matrixScale(zoomGPUImageView.getDisplayMatrix(transformMatrix));
            Logger.d("SwellCoverView", "translateCircle scale= " + scale);
            // GestureDetector reports distance as previous minus current position, so it is
            // subtracted to move the circle with the finger.
            offsetX -= distanceX * scale;
            offsetY -= distanceY * scale;
        }

        private float distanceTo(MotionEvent event) {
            float x = event.getX() - getCenterX();
            float y = event.getY() - getCenterY();
            return (float) Math.sqrt((x * x) + (y * y));
        }

        private boolean isInDragArea(MotionEvent event) {
            float ex = event.getX();
            float ey = event.getY();

            float l = getBitmapLeft();
            float r = l + normalBitmap.getWidth();

            float t = getBitmapTop();
            float b = t + normalBitmap.getHeight();

            // Hit test against the handle bitmap's bounds, edges included.
            return (ex >= l) && (ex <= r) && (ey >= t) && (ey <= b);
        }

        private boolean isInsideCircle(float distance) {
            // A point exactly on the ring counts as outside.
            return !(distance >= getRadius());
        }
    }
}
