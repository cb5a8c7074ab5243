/*
 * Spot-removal editor. A tap, or a drag followed by a release, on the zoomable image inpaints a
 * circular patch of processedBitmap at the touched point, mapped from view to bitmap coordinates
 * through the inverse of the image matrix. While dragging with one finger, a circle outline and a
 * preview window follow the finger; a second finger switches to pinch mode, which suppresses
 * inpainting until the gesture ends. Each edit pushes a copy into a BitmapCache that backs the
 * undo and redo buttons. A size selector in the toolbar sets the brush index, and the brush radius
 * scales with the view width.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.utils.ImageProc;
import com.lantavel.colorcam.utils.BitmapCache;
import com.lantavel.colorcam.widget.PreviewFrameView;
import com.lantavel.colorcam.widget.ZoomImageView;

import java.lang.ref.WeakReference;

public class RemoveFreckleView extends BaseImageEditView {

    /**
     * Brush sizes are fractions of the view width: index 0 is 0.014 and each further index adds
     * 0.007.
     */
    private static final float INPAINT_SIZE_STEP = 0.007f;
    private static final float MIN_INPAINT_SIZE = 0.014f;
    /**
     * Static, so the prompt toast is shown once per process rather than once per view.
     */
    private static boolean hasShowPrompt;
    private static final int PINCH_MODE_FREE = 0;
    private static final int PINCH_MODE_SCALE = 1;
    /**
     * Measured in dp, because distance divides the pixel distance by the display density.
     */
    private static final int MAX_CLICK_DISTANCE = 5;
    /**
     * Static, so the pinch state is shared by all instances of this view.
     */
    private static int mPinchMode = PINCH_MODE_FREE;

    /**
     * The mutable working bitmap that inpainting writes into; generateFinalImage returns this
     * object itself.
     */
    private Bitmap processedBitmap;

    // history operation functionality.
    private BitmapCache lruCacheManager;
    private ImageView undoButton;
    private ImageView redoButton;

    // size select.
    private int sizeIndex;
    private CircleView circleView;

    /**
     * Read when the listeners fire, after the field initializers have run, so it is 500 there.
     */
    private int defaultHideDelayMills = 500;
    private static final int HIDE_MESSAGE = 1;
    /**
     * This field initializer runs after the base constructor's hooks; the handler is used only
     * from listeners that fire later.
     */
    private final MessageHandler mHandler = new MessageHandler(this);
    /**
     * The last tracked finger position in view coordinates; it is both the anchor for the click
     * test and the point the preview and inpainting use.
     */
    private PointF pointF;

    private PreviewFrameView previewWindow;
    /**
     * A private copy of the latest touch event, recycled before each replacement.
     */
    private MotionEvent motionEvent;

    public RemoveFreckleView(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        // Index 2 gives (0.014 + 2 × 0.007) × width = 0.028 × width, for example 30.24 px on a
        // 1080 px wide view.
        sizeIndex = 2;
        setZoomViewDoubleTapDisabled(true);

        if (!hasShowPrompt) {
            new Handler().postDelayed(() -> {
                Toast toast = Toast.makeText(getContext(), R.string.remove_freckle_prompt, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                hasShowPrompt = true;
            }, 500);

        }

        pointF = new PointF();
        // The preview draws the brush circle at the lens centre shifted by the lens deltas,
        // reusing circleView's white stroke paint, which is why circleView is created before the
        // callback can run.
        previewWindow = new PreviewFrameView(getContext());

        // touch visual feedback.
        circleView = new CircleView(getContext());

        previewWindow.setCustomDrawCallback((canvas, lensFrameRect, lensDeltaX, lensDeltaY) -> {
            canvas.drawCircle(lensFrameRect.centerX() - lensDeltaX, lensFrameRect.centerY() - lensDeltaY,
                    getInPaintSize(sizeIndex), circleView.paint);
        });
    }

    @Override
    protected void onInputImage(Bitmap bitmap) {
        // A mutable ARGB_8888 copy, so inpainting never writes into the caller's input bitmap.
        processedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Sized at six times the bitmap's byte count divided by 1024: a 1000×1000 ARGB_8888 bitmap
        // is 4,000,000 bytes, giving 3906 × 6 = 23436.
        lruCacheManager = new BitmapCache(processedBitmap.getByteCount() / 1024 * 6);
        // The first history entry is its own copy, so later edits to processedBitmap do not change
        // it.
        lruCacheManager.addBitmap(processedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        updateUndoButtons();
    }

    @Override
    public Bitmap generateFinalImage() {
        return processedBitmap;
    }

    protected void showPreviewWin() {
        // Renders the preview around pointF and attaches the window to this layout only if it is
        // not attached already.
        previewWindow.drawPreview(processedBitmap, imageView, pointF);
        if (previewWindow.getParent() == null)
            addView(previewWindow);
    }

    private void hidePreview() {
        if (previewWindow != null && previewWindow.getParent() != null) {
            removeView(previewWindow);
        }
    }

    @Override
    protected void onConstructToolbar(RelativeLayout toolbar) {
        // Inflated straight into the toolbar; the selection callback updates the brush index and
        // briefly shows the circle at its new radius.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_size_adjust, toolbar, true);
        CircleSizeSelectView sizeSelect = (CircleSizeSelectView) layout.findViewById(R.id.size_select);
        sizeSelect.setCurrentSelect(sizeIndex);
        sizeSelect.setSelectChangedListener(index -> {
            sizeIndex = index;
            // A null centre keeps the circle's previous centre, or draws it at the view centre if
            // none was set yet.
            showCircleView(null, getInPaintSize(index));
            hideCircleViewDelay(defaultHideDelayMills);
        });

        // undo.
        undoButton = new ImageButton(getContext());
        // redo.
        redoButton = new ImageButton(getContext());
        undoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_undo));
        redoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_redo));

        undoButton.setBackgroundColor(Color.TRANSPARENT);
        redoButton.setBackgroundColor(Color.TRANSPARENT);

        undoButton.setOnClickListener(v -> undoRemove());

        redoButton.setOnClickListener(v -> redoRemove());
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout imageOverlayView) {
        // add touch visual feedback.
        circleView.setVisibility(View.INVISIBLE);
        // Added before the undo row, so the row draws above the circle.
        imageOverlayView.addView(circleView, MATCH_PARENT, MATCH_PARENT);

        getZoomImageView().setSingleScrollEnable(false);
        setZoomViewOnTouchListener((v, event) -> {
                    if (motionEvent != null) motionEvent.recycle();
                    motionEvent = MotionEvent.obtain(event);
                    boolean isDismissMiddleStep = false;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // DOWN anchors pointF and falls through into MOVE; since pointF equals
                            // the event position, isClickEvent is true, so nothing is shown until
                            // the finger moves at least 5 dp.
                            mPinchMode = PINCH_MODE_FREE;
                            pointF.set(event.getX(), event.getY());
                        case MotionEvent.ACTION_MOVE:
                            if (mPinchMode == PINCH_MODE_SCALE) {
                                hidePreview();
                            } else if (!isClickEvent(event)) {
                                // pointF advances with the finger, so each later test measures
                                // from the last position where the circle was shown.
                                pointF.set(event.getX(), event.getY());
                                showCircleView(pointF, getInPaintSize(sizeIndex));
                                showPreviewWin();
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // fall through.
                        case MotionEvent.ACTION_POINTER_UP:
                            // Any extra pointer going down or up enters scale mode, which lasts
                            // until the final ACTION_UP.
                            hidePreview();
                            hideCircleViewDelay(0);
                            mPinchMode = PINCH_MODE_SCALE;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            hidePreview();
                            hideCircleViewDelay(defaultHideDelayMills);
                            break;
                        case MotionEvent.ACTION_UP:
                            hideCircleViewDelay(defaultHideDelayMills);
                            // After a pinch the stored event is dropped, so the click listener
                            // below does nothing.
                            if (mPinchMode == PINCH_MODE_SCALE) {
                                mPinchMode = PINCH_MODE_FREE;
                                motionEvent.recycle();
                                motionEvent = null;
                            } else {
                                // Inpaints at pointF, the last tracked position, not at the UP
                                // coordinates; a plain tap inpaints at the DOWN point.
                                hidePreview();
                                performClick();
                                doProcessBitmap((ZoomImageView) v, pointF.x, pointF.y);
                                isDismissMiddleStep = true;
                            }
                            break;
                    }

                    // True only for a free-mode ACTION_UP; every other event also reaches the zoom
                    // view's own touch handling.
                    return isDismissMiddleStep;
                }

        );

        // Uses a copy of the last event stored by the touch listener as the tap position, unless
        // the last gesture was a pinch.
        setZoomViewOnClickListener(v -> {
            if (motionEvent != null)
                doProcessBitmap((ZoomImageView) v, motionEvent.getX(), motionEvent.getY());
        });

        // undo and redo.
        LinearLayout undoRedoLayout = new LinearLayout(getContext());
        // Centres the undo and redo buttons in a row 10 dp below the overlay's top, with a 15 dp
        // gap between them.
        undoRedoLayout.setGravity(Gravity.CENTER);
        imageOverlayView.addView(undoRedoLayout, MATCH_PARENT, WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsUndoLayout = (RelativeLayout.LayoutParams) undoRedoLayout.getLayoutParams();
        paramsUndoLayout.setMargins(0, DisplayUtils.dpToPx(10), 0, 0);
        Space space = new Space(getContext());
        undoRedoLayout.addView(undoButton);
        undoRedoLayout.addView(space, DisplayUtils.dpToPx(15), MATCH_PARENT);
        undoRedoLayout.addView(redoButton);
    }

    private boolean isClickEvent(MotionEvent ev) {
        float downX = pointF.x;
        float downY = pointF.y;
        float upX = ev.getX();
        float upY = ev.getY();
        return distance(downX, downY, upX, upY) < MAX_CLICK_DISTANCE;
    }

    /**
     * Worked example at density 3: dx 9 and dy 12 give 15 px, which is 5 dp, not below
     * MAX_CLICK_DISTANCE, so it counts as a move.
     */
    private float distance(float x0, float y0, float x1, float y1) {
        float deltaX = x0 - x1;
        float deltaY = y0 - y1;
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        float density = getResources().getDisplayMetrics().density;
        return distance / density;
    }

    private void doProcessBitmap(ZoomImageView zoomImageView, float x, float y) {
        showCircleView(new PointF(x, y), getInPaintSize(sizeIndex));
        hideCircleViewDelay(defaultHideDelayMills);

        // The inverted image matrix maps the view-space touch point to bitmap pixel coordinates.
        Matrix invertMatrix = zoomImageView.getCurrentImageMatrix(null);
        invertMatrix.invert(invertMatrix);

        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        invertMatrix.mapPoints(points);

        // scale.
        float[] matrix = new float[9];
        invertMatrix.getValues(matrix);

        // The view-space radius is scaled into bitmap pixels by the inverse X scale, then capped
        // at 2% of the smaller bitmap side; for example, 30 × 2 = 60 on a 2000×3000 bitmap is
        // capped to 40.
        float inpaintSize = getInPaintSize(sizeIndex) * matrix[Matrix.MSCALE_X];
        float maxInpaintSize = Math.min(processedBitmap.getWidth() * 0.02f, processedBitmap.getHeight() * 0.02f);
        inpaintSize = Math.min(inpaintSize, maxInpaintSize);

        // processedBitmap is passed as both the source and the destination.
        ImageProc.inpaint(processedBitmap, processedBitmap, new PointF(points[0], points[1]), inpaintSize);
        setDisplayImage(processedBitmap);

        // A copy is stored so that the history entry is not changed by later inpainting;
        // recordAction is called after the add.
        lruCacheManager.addBitmap(processedBitmap.copy(Bitmap.Config.ARGB_8888, true));
        lruCacheManager.recordAction();
        updateUndoButtons();
        // Marks the image as edited through the base class's compare button state.
        enableCompareButton();
    }

    private void undoRemove() {
        // The buttons are refreshed even when no bitmap comes back.
        Bitmap bmp = lruCacheManager.undo();
        updateUndoButtons();
        if (bmp != null) {
            setDisplayImage(bmp);
            // A fresh mutable copy becomes the working bitmap, so later inpainting does not write
            // into the bitmap returned by the cache.
            processedBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    private void redoRemove() {
        Bitmap bmp = lruCacheManager.redo();
        updateUndoButtons();
        if (bmp != null) {
            setDisplayImage(bmp);
            processedBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    private void updateUndoButtons() {
        undoButton.setEnabled(lruCacheManager.canUndo());
        redoButton.setEnabled(lruCacheManager.canRedo());
    }

    private float getInPaintSize(int index) {
        // For example, index 0 on a 1000 px wide view gives 14 px and index 4 gives 42 px.
        return (MIN_INPAINT_SIZE + INPAINT_SIZE_STEP * index) * getWidth();
    }

    private void showCircleView(PointF circleCenter, float radius) {
        // Cancels any pending hide first, so a hide scheduled earlier cannot blank out the circle
        // just shown.
        mHandler.removeMessages(HIDE_MESSAGE);
        circleView.setVisibility(View.VISIBLE);
        circleView.updateCircle(circleCenter, radius);
    }

    private void hideCircleViewDelay(long delay) {
        // Replaces any pending hide; a delay of 0 hides the circle on the next pass of the message
        // loop.
        mHandler.removeMessages(HIDE_MESSAGE);
        mHandler.sendEmptyMessageDelayed(HIDE_MESSAGE, delay);
    }

    /**
     * Holds the view only weakly, so a queued hide message does not keep the view alive.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<RemoveFreckleView> viewRef;

        MessageHandler(RemoveFreckleView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HIDE_MESSAGE:
                    RemoveFreckleView view = viewRef.get();
                    if (view != null && view.circleView != null) {
                        view.circleView.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Full-size overlay view that draws the brush outline.
     */
    private static class CircleView extends View {
        private PointF center;
        private float radius;
        private Paint paint;

        public CircleView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // A 2 dp white stroke, converted to pixels through the display density.
            paint.setStrokeWidth(2 * dm.density);
        }

        public void updateCircle(PointF center, float radius) {
            setVisibility(View.VISIBLE);
            if (center != null)
                this.center = center;
            this.radius = radius;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Until a centre has been set, the circle is drawn at the middle of this view.
            canvas.drawCircle(center != null ? center.x : getWidth() / 2f,
                    center != null ? center.y : getHeight() / 2f,
                    radius,
                    paint
            );
        }
    }
}
