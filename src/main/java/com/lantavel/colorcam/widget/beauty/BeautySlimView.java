/*
 * Lets the user warp an image by dragging: each drag becomes one pull stroke, stored per slot as
 * start and end points in normalized bitmap coordinates, a squared drag length, its root, a radius
 * and a strength. When a drag ends, the live PullDistortionFilter gets the working arrays, the
 * arrays are cloned into an UndoStack snapshot, and the zoom image is replaced by the input
 * rendered through a new filter built from that snapshot. Undo and redo change the snapshot's
 * count and redraw the same way. A circle overlay previews the brush and the drag, and a Handler
 * message hides it after a delay.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.Space;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tormerio.keyboardutils.display.ToastUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.widget.BeautyImageView;

import java.lang.ref.WeakReference;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.PullDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GlUtils;

public class BeautySlimView extends BaseImageEditView {

    /**
     * A press counts as a click only if it is shorter than this many milliseconds and also moves
     * less than MAX_CLICK_DISTANCE, which distance() measures in dp rather than pixels.
     */
    private static final long MAX_CLICK_DURATION = 1000L;
    /**
     * Capacity of every per-stroke array. Because index starts at 1 and strokes are stored at
     * index-1, at most 99 strokes can be recorded before touches are refused.
     */
    private static final int MAX_LIMIT = 100;
    private static final int MAX_CLICK_DISTANCE = 5;
    /**
     * Delivers the delayed HIDE_MESSAGE that hides circleView. Every show or hide call first
     * removes pending hide messages, so only the latest delay applies.
     */
    private final SlimHandler mHandler;

    /**
     * Holds the view through a WeakReference, so a pending delayed message does not keep the view
     * reachable; once the view has been collected, the message does nothing.
     */
    private static class SlimHandler extends Handler {
        private final WeakReference<BeautySlimView> viewRef;

        SlimHandler(BeautySlimView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_MESSAGE:
                    BeautySlimView view = viewRef.get();
                    if (view != null && view.getCircleView() != null) {
                        view.getCircleView().setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Snapshot of the strokes currently applied, where count is the number of leading slots in
     * use. setCoordinateStruct replaces these arrays with clones, so undo and redo can edit the
     * snapshot without touching the working arrays.
     */
    private class UndoStack {
        int count;
        float[] ddPulls = new float[MAX_LIMIT];
        float[] pulls = new float[MAX_LIMIT];
        float[] startXs = new float[MAX_LIMIT];
        float[] startYs = new float[MAX_LIMIT];
        float[] endXs = new float[MAX_LIMIT];
        float[] endYs = new float[MAX_LIMIT];
    }

    public CircleView getCircleView() {
        return circleView;
    }

    /**
     * Overlay that draws the brush. At the start point it draws a translucent filled circle with a
     * dashed white outline, using the view centre when start is null. When an end point is set, it
     * also draws a solid circle there and a line joining the two points.
     */
    private class CircleView extends View{

        private PointF startPoint;
        private PointF endPoint;
        private float radius;
        private Paint paint = new Paint();
        private PathEffect dashEffect = new DashPathEffect(new float[]{20f, 20f, 20f, 20f}, 1f);

        public CircleView(Context context) {
            super(context);
            radius = getCurrentRadius();
        }

        /**
         * 设置要显示的圆以及线,如果end为null,则不绘制线段
         * @param start 起点
         * @param end 终点,起点和终点都在形参的坐标系中
         * @param radius 半径
         */
        public void setCircle(PointF start, PointF end, float radius) {
            this.setVisibility(View.VISIBLE);
            startPoint = start;
            endPoint = end;
            this.radius = radius;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#59000000"));
            paint.setStrokeWidth(2 * getContext().getResources().getDisplayMetrics().density);
            paint.setPathEffect(dashEffect);
            // A null start centres the circle; the size previews after a size change and after the
            // first layout are drawn this way.
            float shapeX = startPoint != null ? startPoint.x : getWidth() / 2.0f;
            float shapeY = startPoint != null ? startPoint.y : getHeight() / 2.0f;
            canvas.drawCircle(shapeX, shapeY, radius, paint);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(shapeX, shapeY, radius, paint);

            // The end circle and the connecting line are drawn solid, because the dash effect is
            // cleared before drawing them.
            if (endPoint != null) {
                paint.setPathEffect(null);
                canvas.drawCircle(endPoint.x, endPoint.y, radius, paint);
                canvas.drawLine(shapeX, shapeY, endPoint.x, endPoint.y, paint);
            }
        }
    }

    /**
     * The next stroke goes into slot index-1, so index is one more than the number of applied
     * strokes. It starts at 1, undo and redo move it by one, and canUndo needs it to be above 1.
     */
    private int index = 1;  // 用来表示当前是第几次pull操作
    private boolean hasExeedLimit = false;

    private ImageView undoButton;
    private ImageView redoButton;

    private BeautyImageView zoomImageView;
    private CircleView circleView;

    private float startX;  // 起点坐标
    private float startY;  // 起点坐标
    /**
     * The last accepted move position, in normalized bitmap coordinates. ACTION_UP uses this
     * position, not the lift position, to set the stroke's direction.
     */
    private float moveX;
    private float moveY;
    /**
     * Screen position of the finger at ACTION_DOWN, used for the click test and as the start of
     * the drawn drag line.
     */
    private float pressedX;
    private float pressedY;

    private long pressStartTime;
    /**
     * Brush size step from the size selector; getCurrentRadius maps it to a screen radius.
     */
    private int sizeIndex;
    private static final int HIDE_MESSAGE = 1;

    private UndoStack undoStack;
    /**
     * Number of undone strokes that redo can restore. A new stroke sets it back to 0, which
     * discards them.
     */
    private int redoStackSize;
    /**
     * Mutable copy of the input, used only by the hidden gpuImageView.
     */
    private Bitmap processedBitmap;


    private GPUImageView gpuImageView;

    public BeautySlimView(Context context) {
        super(context);
        mHandler = new SlimHandler(this);
    }

    // 保存对zoomImageView做的操作
    private float[] ddPull = new float[MAX_LIMIT];
    /**
     * dPull holds the square root of ddPull for each slot. These working arrays are written when a
     * stroke ends and are not cleared by undo; the next new stroke overwrites slot index-1.
     */
    private float[] dPull = new float[MAX_LIMIT];

    private float[] startCoordinateX = new float[MAX_LIMIT];
    private float[] startCoordinateY = new float[MAX_LIMIT];
    private float[] endCoordinateX = new float[MAX_LIMIT];
    private float[] endCoordinateY = new float[MAX_LIMIT];
    /**
     * Per-slot radius, in the filter's units, and per-slot strength. Both are filled for slot
     * index-1 on ACTION_DOWN, and undo and redo leave them untouched.
     */
    private float[] radius = new float[MAX_LIMIT];
    private float[] strength = new float[MAX_LIMIT];

    private final int INITIAL_RADIUS = 100;

    private final int RADIUS_STEP = 35;
    /**
     * Strength given to every stroke; nothing in this class changes it.
     */
    private float strengthNow = 0.15f;

    /**
     * Live filter attached to gpuImageView. It receives the working arrays on each stroke and the
     * snapshot arrays on undo and redo.
     */
    PullDistortionFilter filter;

    @Override
    protected void onInit() {
        // With sizeIndex 2, the starting radius is (2*35+100)/2 = 85.
        sizeIndex = 2;
        undoStack = new UndoStack();
        redoStackSize = 0;
        filter = new PullDistortionFilter();

        // The GPU view is later given the live filter but made invisible; the visible result comes
        // from the bitmaps set on zoomImageView.
        gpuImageView = new GPUImageView(getContext());
        gpuImageView.setBackgroundColor(0.96f, 0.96f, 0.96f);
        gpuImageView.setScaleType(GPUImageView.ScaleType.CENTER_INSIDE);
        gpuImageViewContainer.addView(gpuImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onInputImage(Bitmap bitmap) {
        // Keeps a mutable ARGB_8888 copy for gpuImageView and passes the bitmap's width and height
        // to the filter.
        processedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        filter.setScalars(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Bitmap generateFinalImage() {
        // Built from the snapshot, whose count is the number of applied strokes.
        PullDistortionFilter filter = getFilter(undoStack.startXs, undoStack.startYs, undoStack.endXs, undoStack.endYs, undoStack.ddPulls, undoStack.pulls, undoStack.count);
        return GlUtils.applyFilterToBitmap(getInputImage(), filter);
    }

    /**
     * Renders exactly as generateFinalImage does; this version refreshes the preview after undo or
     * redo.
     */
    private Bitmap getUndoOrRedoBitmap() {
        PullDistortionFilter filter = getFilter(undoStack.startXs, undoStack.startYs, undoStack.endXs, undoStack.endYs, undoStack.ddPulls, undoStack.pulls, undoStack.count);
        return GlUtils.applyFilterToBitmap(getInputImage(), filter);
    }

    /**
     * Only the control points come from the arguments. Radius and strength come from this view's
     * per-slot arrays, which still hold values for any slot that was pressed.
     */
    private PullDistortionFilter getFilter(float[] startCoordinateX, float[] startCoordinateY, float[] endCoordinateX, float[] endCoordinateY, float[] ddPull, float[] dPull, int count) {
        PullDistortionFilter filter = new PullDistortionFilter();
        filter.setRadiusValues(radius);
        filter.setParaValues(strength);
        filter.updateControlPoints(startCoordinateX, startCoordinateY,
                endCoordinateX, endCoordinateY, ddPull, dPull, count);
        return filter;
    }


    @Override
    protected void onConstructToolbar(RelativeLayout imageEditAreaViewContainer) {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_size_adjust, imageEditAreaViewContainer, true);

        CircleSizeSelectView circleSizeSelectView = (CircleSizeSelectView) view.findViewById(R.id.size_select);
        // Each selection change stores the new step, then redraws the centred size preview and
        // hides it after 500 ms.
        circleSizeSelectView.setSelectChangedListener(circleSizeIndex ->{
            circleSizeChange(circleSizeIndex);
        });
        circleSizeSelectView.setCurrentSelect(sizeIndex);
    }


    private void circleSizeChange(int index) {
        this.sizeIndex = index;
        showCircleView(null, getCurrentRadius());
        hideCircleViewDelay();
    }

    /**
     * 显示圆形
     * @param start 起点坐标
     * @param radius 半径大小
     */
    private void showCircleView(PointF start, float radius) {
        showCircleView(start, null, radius);
    }

    /**
     * 显示圆形和线段
     * @param start 起点坐标
     * @param end 终点坐标
     * @param radius 半径大小
     */
    private void showCircleView(PointF start, PointF end, float radius) {
        // Cancels any pending hide first, so an older delayed message cannot hide the circle that
        // is just being shown.
        mHandler.removeMessages(HIDE_MESSAGE);
        circleView.setVisibility(View.VISIBLE);
        circleView.setCircle(start, end, radius);
    }

    /**
     * 默认延迟0.5秒隐藏
     */
    private void hideCircleViewDelay() {
        hideCircleViewDelay(500L);
    }

    /**
     * 指定多少毫秒后隐藏
     */
    private void hideCircleViewDelay(long delay) {
        // Removing before sending leaves exactly one pending hide. A delay of 0 still hides
        // through the handler, on a later turn of the message loop rather than immediately.
        mHandler.removeMessages(HIDE_MESSAGE);
        mHandler.sendEmptyMessageDelayed(HIDE_MESSAGE, delay);
    }

    @Override
    protected void onEnterAnimFinish() {
        super.onEnterAnimFinish();
        gpuImageView.setImage(processedBitmap);
        gpuImageView.setFilter(filter);
        gpuImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout imageEditAreaViewContainer) {
        circleView = new CircleView(getContext());
        circleView.setVisibility(View.INVISIBLE);
        imageEditAreaViewContainer.addView(circleView, FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs once after the first layout, when the overlay has a size. It flashes the centred
        // brush circle for 500 ms and then unregisters itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                showCircleView(null, getCurrentRadius());
                hideCircleViewDelay();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // zoomImageView is assigned only in createCustomImageView, so that method must have run
        // before this one.
        zoomImageView.setOnTouchListener((view, event) -> {
            return slimAfterTouch(view, event);
        });

        LinearLayout undoRedoButtonContainer = new LinearLayout(getContext());
        undoRedoButtonContainer.setGravity(Gravity.CENTER);
        imageEditAreaViewContainer.addView(undoRedoButtonContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) undoRedoButtonContainer.getLayoutParams();
        lp.setMargins(0, DisplayUtils.getInstance().dpToPx(10), 0, 0);

        undoButton = new ImageButton(getContext());
        redoButton = new ImageButton(getContext());
        undoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_undo));
        redoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_redo));

        undoButton.setBackgroundColor(Color.TRANSPARENT);
        redoButton.setBackgroundColor(Color.TRANSPARENT);
        Space space = new Space(getContext());
        undoRedoButtonContainer.addView(undoButton);
        undoRedoButtonContainer.addView(space, DisplayUtils.getInstance().dpToPx(15), ViewGroup.LayoutParams.MATCH_PARENT);
        undoRedoButtonContainer.addView(redoButton);

        undoButton.setOnClickListener((view) -> undoSlim(view));
        redoButton.setOnClickListener((view) -> redoSlim(view));

        // With index 1 and no redo entries, both buttons start disabled.
        updateUndoButtons();
    }

    /**
     * Returns index, which is one more than the number of applied strokes.
     */
    public int getOperationCount() {
        return index;
    }

    /**
     * Reached only while the undo button is enabled, that is, while index > 1. Lowering count by
     * one takes the newest stroke out of the snapshot's applied range, and the working arrays keep
     * its values. Example: two strokes leave index at 3 and count at 2; one undo makes them 2 and
     * 1.
     */
    private void undoSlim(View view) {
        index--;

        undoStack.startXs[index] = 0.0f;
        undoStack.startYs[index] = 0.0f;
        undoStack.endXs[index] = 0.0f;
        undoStack.endYs[index] = 0.0f;
        undoStack.pulls[index] = 0.0f;
        undoStack.ddPulls[index] = 0.0f;
        undoStack.count--;
        redoStackSize++;

        updateUndoButtons();
        // Both the live filter and the displayed bitmap are rebuilt from the snapshot.
        filter.updateControlPoints(undoStack.startXs, undoStack.startYs,
                undoStack.endXs, undoStack.endYs, undoStack.ddPulls, undoStack.pulls, undoStack.count);
        gpuImageView.requestRender();
        updateUndoOrRedoImageView();
    }

    private void updateUndoOrRedoImageView() {
        zoomImageView.setImageBitmap(getUndoOrRedoBitmap());
    }

    /**
     * Reached only while redoStackSize > 0. Raising count by one returns the most recently undone
     * stroke to the applied range. Example: after two strokes and one undo, index is 2 and count
     * is 1; redo makes them 3 and 2 again.
     */
    private void redoSlim(View view) {
        undoStack.startXs[index] = startCoordinateX[index];
        undoStack.startYs[index] = startCoordinateY[index];
        undoStack.endXs[index] = endCoordinateX[index];
        undoStack.endYs[index] = endCoordinateY[index];
        undoStack.pulls[index] = dPull[index];
        undoStack.ddPulls[index] = ddPull[index];
        undoStack.count++;
        index = index + 1;
        redoStackSize--;

        updateUndoButtons();
        filter.updateControlPoints(undoStack.startXs, undoStack.startYs,   undoStack.endXs, undoStack.endYs, undoStack.ddPulls, undoStack.pulls, undoStack.count);
        gpuImageView.requestRender();
        updateUndoOrRedoImageView();
    }

    public boolean canUndo() {
        // True once at least one stroke is applied.
        return index > 1;
    }

    public boolean canRedo() {
        return redoStackSize > 0;
    }


    private void updateUndoButtons() {
        undoButton.setEnabled(canUndo());
        redoButton.setEnabled(canRedo());
    }
    /**
     * 根据sizeIndex来换算显示的圆形的半径大小.
     * @return current radius 返回和屏幕坐标系的点对应的半径
     */
    private int getCurrentRadius() {
        // Uses integer arithmetic on the step: sizeIndex 0 gives 50, 2 gives 85 and 4 gives 120
        // screen pixels.
        return (sizeIndex*RADIUS_STEP+INITIAL_RADIUS)/2;
    }

    /**
     * values[0] and values[4] are the matrix's x and y scale. The screen radius times 1.8 is
     * divided by the length of that scale pair and multiplied by getMagicRate. Example: radius 85,
     * scale 1 on both axes and a 1000x500 bitmap give 85*1.8/1.414*0.004, about 0.43.
     */
    private double getActualRadius() {
        float[] values = new float[9];
        zoomImageView.getImageMatrix().getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];
        return getCurrentRadius()*1.8/Math.sqrt(scaleX*scaleX+scaleY*scaleY)*getMagicRate();
    }

    private double getMagicRate(){
        int width = getCurrentBitmap().getWidth();
        int height = getCurrentBitmap().getHeight();
        // Divides the larger side by the square of the smaller side in double arithmetic; a
        // 1000x500 bitmap gives 1000/250000 = 0.004.
        return Math.max(width,height)/ Math.pow(Math.min(width,height),2);
    }

    private Bitmap getCurrentBitmap(){
        // Casts the zoom view's drawable to BitmapDrawable. After a stroke, undo or redo, this is
        // the bitmap that updateImageView or updateUndoOrRedoImageView set.
        return ((BitmapDrawable) zoomImageView.getDrawable()).getBitmap();
    }

    @Override
    protected ImageView createCustomImageView() {
        zoomImageView = new BeautyImageView(getContext());
        return zoomImageView;
    }


    /**
     * 传进来相对屏幕坐标系的点,返回相对于bitmap的坐标系的点(按bitmap宽高归一化)
     * @param x 相对于屏幕显示坐标系的x值
     * @param y 相对于屏幕坐标系的y值
     * @return 返回相对于bitmap的坐标系
     */
    private Pair<Float,Float> calRealCoordinate(float x,float y) {
        // Maps the touch through the inverse of the image matrix into bitmap pixels, then divides
        // by the bitmap size. Example: a touch that maps to (250, 100) on a 500x400 bitmap yields
        // (0.5, 0.25). Points off the image fall outside the range 0 to 1.
        float[] point = {x, y};
        Matrix matrix = new Matrix();
        zoomImageView.getImageMatrix().invert(matrix);
        matrix.mapPoints(point);
        Bitmap bitmap = getCurrentBitmap();
        return new Pair<>(point[0]/bitmap.getWidth(), point[1]/bitmap.getHeight());
    }
    private static final int PINCH_MODE_SCALE=1;
    private static final int PINCH_MODE_FREE=0;

    /**
     * Static, so the pinch state is shared by every instance of this view.
     */
    private static int mPinchMode = PINCH_MODE_FREE;

    /**
     * Returning false lets zoomImageView handle the same event itself; only a completed stroke
     * returns true. Each event's position is converted to normalized bitmap coordinates before the
     * switch.
     */
    private boolean slimAfterTouch(View view, MotionEvent ev) {
        Pair<Float, Float> actualCoord = calRealCoordinate(ev.getX(), ev.getY());
        boolean isHandled = false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPinchMode=PINCH_MODE_FREE;
                // Once index reaches MAX_LIMIT no slot is free, so the press is ignored.
                if (index >= MAX_LIMIT) {
                    return isHandled;
                }
                showCircleView(new PointF(ev.getX(), ev.getY()), getCurrentRadius());
                hideCircleViewDelay();
                pressedX = ev.getX();
                pressedY = ev.getY();
                pressStartTime = System.currentTimeMillis();

                startX = actualCoord.first;
                startY = actualCoord.second;
                // Radius and strength for the coming stroke are stored in slot index-1 now, before
                // the stroke's points are known.
                radius[index-1] = (float) getActualRadius();
                strength[index-1] = strengthNow;
                filter.setRadiusValues(radius);
                filter.setParaValues(strength);
                break;
            case MotionEvent.ACTION_UP:
                // A lift that ends a pinch resets the mode and records no stroke.
                if(mPinchMode==PINCH_MODE_SCALE){
                    mPinchMode=PINCH_MODE_FREE;
                    hideCircleViewDelay(100);
                    return isHandled;
                }
                if (index >= MAX_LIMIT) {
                    return isHandled;
                }
                // A short press that barely moves is treated as a tap and produces no stroke.
                if (isClickEvent(System.currentTimeMillis() - pressStartTime, ev)) {
                    hideCircleViewDelay(100);
                    return isHandled;
                }
                showCircleView(new PointF(pressedX,pressedY),new PointF(ev.getX(),ev.getY()), getCurrentRadius());
                hideCircleViewDelay(0);
                startCoordinateX[index-1] = startX;
                startCoordinateY[index-1] = startY;
                // ddPull is the squared drag length in screen pixels, with each axis normalized by
                // the view's size; dPull is its square root.
                ddPull[index-1] = getDDPull(pressedX,pressedY,ev.getX(),ev.getY());
                dPull[index-1] = (float) Math.pow(ddPull[index-1], 0.5);

                // The end point lies on the line from the start towards the last move position,
                // scaled so its normalized bitmap length equals sqrt(ddPull). Example: start (0.5,
                // 0.5), last move (0.6, 0.5) and a 100 px horizontal drag in a 1000 px wide view
                // give ddPull 0.01. The bitmap distance squared is also 0.01, so the ratio is 1
                // and the end is (0.6, 0.5).
                PointF endNormalCoord = getActualPoint((float)Math.sqrt(ddPull[index-1]/getDDPullInBitmap(startX,startY,moveX,moveY)));
                endCoordinateX[index-1] = endNormalCoord.x;
                endCoordinateY[index-1] = endNormalCoord.y;

                // The count passed here is index, the number of strokes including this one.
                filter.updateControlPoints(startCoordinateX,
                        startCoordinateY, endCoordinateX, endCoordinateY, ddPull, dPull, index);
                // The snapshot must be taken before updateImageView, because generateFinalImage
                // renders from undoStack rather than from the working arrays.
                setCoordinateStruct(startCoordinateX, startCoordinateY, endCoordinateX, endCoordinateY, ddPull, dPull, index);
                gpuImageView.requestRender();
                updateImageView();
                index++;
                enableCompareButton();
                isHandled = true;
                // A new stroke discards any strokes that could have been redone.
                redoStackSize = 0;
                updateUndoButtons();
                break;
            case MotionEvent.ACTION_MOVE:
                if(mPinchMode==PINCH_MODE_SCALE){
                    hideCircleViewDelay(100);
                    return isHandled;
                }
                if (index >= MAX_LIMIT) {
                    if (!hasExeedLimit) {
                      hasExeedLimit = true;
                    }
                    // This toast is shown again on every move event while the limit is reached.
                    ToastUtils.showToastWithDuration(getContext().getString(R.string.slim_exceed_limit), Toast.LENGTH_SHORT);
                    return isHandled;
                }
                // Moves still inside the click thresholds leave moveX and moveY unchanged.
                if (isClickEvent(System.currentTimeMillis() - pressStartTime, ev)) {
                    hideCircleViewDelay(100);
                    return isHandled;
                }
                showCircleView(new PointF(pressedX,pressedY),new PointF(ev.getX(),ev.getY()), getCurrentRadius());
                moveX = actualCoord.first;
                moveY = actualCoord.second;
                isHandled = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 多指按下时隐藏圆形,并与多指抬起一样进入缩放模式
                circleView.setVisibility(View.INVISIBLE);
            case MotionEvent.ACTION_POINTER_UP:
                mPinchMode = PINCH_MODE_SCALE;
                break;
        }
        return isHandled;
    }

    private void updateImageView() {
        zoomImageView.setImageBitmap(generateFinalImage());
    }

    private boolean isClickEvent(long time, MotionEvent ev) {
        // Example: a 300 ms press that moves 6 px at density 2 covers 3 dp, so it counts as a
        // click.
        return time < MAX_CLICK_DURATION && distance(pressedX, pressedY, ev.getX(), ev.getY()) < MAX_CLICK_DISTANCE;
    }

    /**
     * 计算两点的dp距离
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        // Dividing by density converts pixels to dp. For example, 10 px at density 2 is 5 dp,
        // which is not under MAX_CLICK_DISTANCE.
        return distanceInPx / getResources().getDisplayMetrics().density;
    }

    /**
     * Clones each array, so edits to the snapshot by undo and redo do not reach the working
     * arrays, and writes by the next stroke do not reach the snapshot.
     */
    private void setCoordinateStruct(float startXs[], float startYs[], float endXs[], float endYs[], float ddPull[], float dPull[], int count) {
        undoStack.startXs = startXs.clone();
        undoStack.startYs = startYs.clone();
        undoStack.endXs = endXs.clone();
        undoStack.endYs = endYs.clone();
        undoStack.ddPulls = ddPull.clone();
        undoStack.pulls = dPull.clone();
        undoStack.count = count;
    }

    public float getDDPull(float startX, float startY, float endX, float endY) {
        // Example: a (100, 80) px drag in a 1000x800 view gives 0.01 + 0.01 = 0.02.
        return (float) ((endX-startX)*(endX-startX)/Math.pow(zoomImageView.getWidth(), 2.0) + (endY-startY)*(endY-startY)/Math.pow(zoomImageView.getHeight(), 2.0));
    }

    /**
     * Interpolates linearly from the stored start towards the last move point; ratio 1 gives the
     * move point and ratio 0.5 gives the midpoint.
     */
    public PointF getActualPoint(float ratio) {
        PointF actualPoint = new PointF();
        actualPoint.x = startX + (moveX-startX)*ratio;
        actualPoint.y = startY + (moveY-startY)*ratio;
        return actualPoint;
    }

    public float getDDPullInBitmap(float startX, float startY, float endX, float endY) {
        // Plain squared distance with no normalization; in slimAfterTouch its inputs are
        // normalized bitmap coordinates.
        return (endX-startX)*(endX-startX) + (endY-startY)*(endY-startY);
    }
}
