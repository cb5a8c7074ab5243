/*
 * Halves a bitmap for display, runs a GPU colour blend filter on it in a background task, and lets
 * the user paint with one finger where that filtered colour shows, while two fingers pinch-zoom.
 * Both display and export cut the filtered image with a mask bitmap through DST_OUT, so the filter
 * shows only where the mask is transparent. In DRAW mode strokes clear the mask; in ERASE mode
 * they paint it back. Committed strokes live in baseBitmap, and maskBitmap is rebuilt from it plus
 * the live path on each draw and commit. setImage must run first; before it, touches are ignored
 * and undo and redo do nothing.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.glfilter.ColorBurnFilter;
import com.lantavel.colorcam.glfilter.FilterColor;
import com.lantavel.colorcam.glfilter.FilterDarken;
import com.lantavel.colorcam.glfilter.FilterHairBase;
import com.lantavel.colorcam.glfilter.FilterHue;
import com.lantavel.colorcam.glfilter.FilterLuminosity;
import com.lantavel.colorcam.glfilter.FilterOverlay;
import com.lantavel.colorcam.glfilter.FilterSoftLight;
import com.lantavel.colorcam.glfilter.LightenFilter;
import com.lantavel.colorcam.glfilter.MultiplyFilter;
import com.lantavel.colorcam.glfilter.NormalBlendFilter;
import com.lantavel.colorcam.utils.TouchGestureUtils;
import com.lantavel.colorcam.widget.ZoomImageView.MatrixUtils;

import java.util.Stack;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class PaintImageView extends AppCompatImageView {
    private Bitmap sourceBitmap; // original bitmap
    /**
     * Bounds of scaledBitmap at the origin, used as the source rect for fitMatrix.
     */
    private RectF imageRect = new RectF();
    /**
     * View bounds from the last layout; empty means the fit must be recomputed on the next layout.
     */
    private RectF viewRect = new RectF();
    /**
     * Half-size copy of the source; the mask, the base, every stroke and every touch coordinate
     * use its pixel space.
     */
    private Bitmap scaledBitmap;
    private Bitmap filteredBitmap; // filtered bitmap
    private Bitmap maskBitmap; // mask bitmap
    private Canvas maskCanvas; // mask canvas
    private Bitmap baseBitmap; // committed strokes
    private Canvas baseCanvas; // canvas on baseBitmap
    private int color; // color of the filter applied to filteredBitmap
    private BlendMode filterType;
    /**
     * Gates drawing of the filtered overlay in onDraw. It stays true while applyFilter recomputes,
     * so the previous filtered bitmap keeps showing.
     */
    private boolean filterReady = false;

    /**
     * Cleared while a filter task runs; strokes neither grow nor commit until the task finishes.
     */
    private boolean canDraw = false;

    private boolean effectHidden = false;  // hides the filtered overlay
    private boolean touching = false;  // set once the view has been touched
    private boolean drawing = false; // if draw stroke on mask
    private boolean zooming = false; // if perform zoom
    private float startSpacing = 0.0F; // spacing between two fingers at start point
    private PointF midPoint = new PointF(); // middle point of two fingers
    private Matrix startMatrix = new Matrix(); // matrix at start point
    private float baseScale = 1.0F; // base scale factor
    /**
     * currentScale is baseScale times the finger spacing ratio, capped at 15; the snap-back
     * animator resets both to 1 on each frame.
     */
    private float currentScale = 1.0F; // current scale factor
    /**
     * Each entry holds its own copy of path and paint, so undo can replay strokes from
     * scaledBitmap.
     */
    private Stack<PaintStroke> undoStack = new Stack<>(); // undo history
    /**
     * Cleared whenever a new stroke is committed.
     */
    private Stack<PaintStroke> redoStack = new Stack<>();
    private Paint bitmapPaint;
    private Paint brushPaint;
    private Paint eraserPaint;
    /**
     * Live stroke in scaledBitmap coordinates; reset when committed, on undo and on a mode change.
     */
    private Path currentPath;
    /**
     * Raw view coordinates of the last touch, used for the cursor and loupe; lastX and lastY hold
     * the last path point in bitmap coordinates.
     */
    private float touchX;
    private float touchY;
    private float lastX;
    private float lastY;
    private Paint cursorPaint;
    private Paint borderPaint;

    private RectF loupeSource = new RectF();
    private RectF loupeTarget = new RectF();
    private Rect loupeBounds = new Rect();
    private RectF imageBounds = new RectF();
    /**
     * Side of the square magnifier in view pixels, e.g. a 1080-px-wide screen gives 280.
     */
    private int loupeSize = (int) (DisplayUtils.getScreenWidth() * 0.26); // size of loupe
    private int borderWidth = DisplayUtils.dpToPx(2);
    private int cornerRadius = (int) AppContext.getContext().getResources().getDimension(R.dimen.preview_window_corner_radius);
    private int loupeMargin = DisplayUtils.dpToPx(5); // margin of loupe from view border
    private float brushSize; // size of brush
    private float cursorSize; // size of cursor
    private static final float maxBrushSize = DisplayUtils.dpToPx(24); // size of maximum  brush
    private static final float minBrushSize = DisplayUtils.dpToPx(3); // size of minimum  brush
    private static final float outlineWidth = DisplayUtils.dpToPx(2); // width of cursor outline
    private OnPaintListener paintListener;
    private float fitScale = 1.0F; // fit scale factor;
    private Matrix fitMatrix = new Matrix(); // fit transform matrix
    /**
     * Left, top, right and bottom of the view rect mapped through the image matrix, refreshed in
     * every onDraw and inverted by onTouchEvent.
     */
    private float[] imageCorners = new float[4]; // actual image corners
    /**
     * Midpoint of the two fingers at the last pinch move; animateToBounds scales about it.
     */
    private PointF zoomPivot = new PointF(); // pivot point on zoom
    private PaintMode paintMode = PaintMode.DRAW;

    public PaintImageView(Context context) {
        this(context, null);
    }

    public PaintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
    }

    public void setOnPaintListener(OnPaintListener paintListener) {
        this.paintListener = paintListener;
    }

    public OnPaintListener getOnPaintListener() {
        return this.paintListener;
    }

    /**
     * Resets the painting bitmaps and paints for a new image and starts the filter. Width and
     * height are halved by integer division, e.g. 1001x600 becomes 500x300. The mask and base both
     * start as copies of the half-size image, so nothing is revealed until a stroke clears part of
     * the mask.
     */
    public void setImage(Bitmap bitmap, int color, BlendMode filterType) {
        this.sourceBitmap = bitmap;
        this.color = color;
        this.filterType = filterType;
        int iw = bitmap.getWidth();
        int ih = bitmap.getHeight();
        this.scaledBitmap = Bitmap.createScaledBitmap(bitmap, iw / 2, ih / 2, true);
        iw = scaledBitmap.getWidth();
        ih = scaledBitmap.getHeight();
        imageRect.set(0, 0, iw, ih);
        // Emptied so that the next layout fits this image even when the view keeps its bounds.
        viewRect.setEmpty();
        setImageBitmap(scaledBitmap);

        // ARGB_8888 mutable copies, so the canvases can draw into them and CLEAR can make pixels
        // transparent.
        maskBitmap = this.scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        maskCanvas = new Canvas(maskBitmap);

        baseBitmap = this.scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        baseCanvas = new Canvas(baseBitmap);

        currentPath = new Path();
        pathEmpty = true;

        brushSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12.5f, getResources().getDisplayMetrics());
        cursorSize = brushSize * 1.25f;

        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setStyle(Paint.Style.STROKE);
        // fitScale here is whatever the previous layout set, or 1 before any layout; onLayout
        // calls setBrushSize again once the new fit is known.
        brushPaint.setStrokeWidth(brushSize / fitScale);
        brushPaint.setDither(true);
        // A blur radius of 30% of the brush size softens stroke edges in the mask.
        brushPaint.setMaskFilter(new BlurMaskFilter(brushSize * 0.3f, BlurMaskFilter.Blur.NORMAL));
        brushPaint.setColor(0xFFFF0000);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setPathEffect(new CornerPathEffect(10));
        // In DRAW mode the brush clears the mask, which reveals the filter; in ERASE mode it paints
        // plain red to hide it again. A mode chosen before setImage applies from here.
        brushPaint.setXfermode(paintMode == PaintMode.DRAW ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(outlineWidth);
        cursorPaint.setDither(true);
        cursorPaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setColor(0xFFFFFFFF);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(outlineWidth);
        borderPaint.setDither(true);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(borderWidth);

        // Both flags stay down until ApplyFilterTask delivers the filtered bitmap.
        filterReady = false;
        canDraw = false;
        new ApplyFilterTask(this.scaledBitmap, this.color, this.filterType).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-runs the filter on scaledBitmap with a new colour or blend mode. filterReady stays set,
     * so the old filtered bitmap stays on screen and only painting pauses until the new one
     * arrives. The mask is kept, so areas already painted show the new filter.
     */
    public void applyFilter(int color, BlendMode filterType) {
        this.color = color;
        this.filterType = filterType;
        canDraw = false;
        new ApplyFilterTask(this.scaledBitmap, this.color, this.filterType).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Captures bitmap, colour and mode when built, renders on the thread pool, and hands the
     * result back on the main thread.
     */
    private class ApplyFilterTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap bitmap;
        private int colorValue;
        private BlendMode filterType;

        public ApplyFilterTask(Bitmap bitmap, int colorValue, BlendMode filterType) {
            this.bitmap = bitmap;
            this.colorValue = colorValue;
            this.filterType = filterType;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onFilterApplied(bitmap);
        }

        /**
         * Runs on a worker thread, so it only reads the captured fields.
         */
        protected Bitmap doInBackground(Void... nothings) {
            return processBitmap(nothings);
        }

        protected Bitmap processBitmap(Void... nothings) {
            jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter = createFilter(filterType, colorValue);
            Bitmap result = jp.co.cyberagent.android.gpuimage.GlUtils.applyFilterToBitmap(bitmap, filter);
            return result;
        }

        /**
         * Reached through onPostExecute on the main thread, which is why it can write the view's
         * fields and invalidate.
         */
        protected void onFilterApplied(Bitmap result) {
            super.onPostExecute(result);
            filteredBitmap = result;
            filterReady = true;
            canDraw = true;
            invalidate();
        }
    }

    /**
     * True until the live path has at least one quadTo segment; a tap without movement leaves it
     * true, so nothing is committed.
     */
    private boolean pathEmpty;

    public boolean isDrawing() {
        return drawing;
    }

    /**
     * Builds the full-resolution result on the calling thread. It filters sourceBitmap, then lays
     * the original back over it wherever the mask still has alpha. The mask is scaled up by source
     * width over mask width, e.g. 1001 over 500 gives 2.002.
     */
    public Bitmap exportBitmap() {
        Bitmap out2 = null;
        jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter = createFilter(filterType, color);
        out2 = jp.co.cyberagent.android.gpuimage.GlUtils.applyFilterToBitmap(sourceBitmap, filter);
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC_IN keeps the original only where the scaled mask drawn just before has alpha, so
            // cleared mask areas stay filtered.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setDither(true);
            paint.setFilterBitmap(true);
            float factor = out2.getWidth() / (float) baseBitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(factor, factor);
            Canvas c2 = new Canvas(out2);
            c2.save();
            Bitmap src3 = Bitmap.createBitmap(out2.getWidth(), out2.getHeight()
                    , Bitmap.Config.ARGB_8888);
            Canvas c3 = new Canvas(src3);
            c3.drawBitmap(maskBitmap, matrix, bitmapPaint);
            c3.drawBitmap(sourceBitmap, 0, 0, paint);
            c2.drawBitmap(src3, 0, 0, bitmapPaint);
            c2.restore();
            src3.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return out2;
    }

    /**
     * Recomputes the fit scale when the size changed or a new image was set. Brush width depends
     * on it, so the brush is resized here.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || viewRect.isEmpty()) {
            viewRect.set(0, 0, getWidth(), getHeight());
            if (scaledBitmap == null) {
                fitScale = 1.0f;
            } else {
                int vw = getWidth();
                int vh = getHeight();
                int iw = scaledBitmap.getWidth();
                int ih = scaledBitmap.getHeight();
                // The fit follows the relatively wider side. For example, a 400x200 image (ratio
                // 2) in a 1000x1000 view gives 1000/400 = 2.5 by width, and a 200x400 image gives
                // 1000/400 = 2.5 by height.
                if (iw / (float) ih > vw / (float) vh) {
                    fitScale = vw / (float) iw;
                } else {
                    fitScale = vh / (float) ih;
                }
                // Brush width is divided by fitScale, so it is reapplied for the new fit.
                setBrushSize(this.brushSize);
                fitMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
            }
        }
    }

    /**
     * One finger builds the live path. A second finger or a lift ends it, commits it to undo
     * history, and starts or ends a pinch. The image matrix is copied at entry, edited by the
     * pinch, and written back at the end of every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Before setImage there is no path or image to paint on.
        if (currentPath == null) {
            return false;
        }
        // ImageView applies setImageMatrix only in MATRIX scale type, so switching here lets the
        // pinch move the image.
        if (getScaleType() != ImageView.ScaleType.MATRIX) {
            setScaleType(ImageView.ScaleType.MATRIX);
        }
        touchX = event.getX();
        touchY = event.getY();
        float x1 = event.getX();
        float y1 = event.getY();
        // get image coordinates on view
        float ix = (x1 - imageCorners[0])
                / (imageCorners[2] - imageCorners[0]) * getWidth();
        float iy = (y1 - imageCorners[1])
                / (imageCorners[3] - imageCorners[1]) * getHeight();
        // From the first touch on, onDraw shows the overlay.
        touching = true;
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        Matrix matrix = new Matrix(getImageMatrix());
        switch (action) {
            case MotionEvent.ACTION_DOWN: { //first finger down
                // drawing is set even while canDraw is false, but the path only grows and commits
                // once the filter is ready.
                drawing = true;
                // if draw
                currentPath.reset(); // abort previous path
                pathEmpty = true;
                currentPath.moveTo(ix, iy);
                lastX = ix;
                lastY = iy;
                invalidate();
                if (this.paintListener != null) {
                    this.paintListener.onStrokeStart();
                }
            }
            break;
            case MotionEvent.ACTION_UP: //finger up
            case MotionEvent.ACTION_CANCEL:
            // A second finger ends the stroke just as a lift does, so pinching never paints.
            case MotionEvent.ACTION_POINTER_DOWN: { // second finger down
                if (drawing && canDraw) {
                    // draw end
                    if (!currentPath.isEmpty() && !pathEmpty) {
                        // Path and paint are copied so later brush or mode changes don't alter
                        // history. The mask is rebuilt from base plus this path and copied back
                        // into base, which makes the stroke permanent.
                        undoStack.push(
                                new PaintStroke(new Path(currentPath), new Paint(brushPaint)));
                        redoStack.clear(); // clear redo history
                        maskCanvas.drawColor(
                                Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear canvas
                        maskCanvas.drawBitmap(baseBitmap, 0, 0, null); // redraw base bitmap
                        maskCanvas.drawPath(currentPath, brushPaint); // draw mask
                        baseCanvas.drawColor(
                                Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear canvas
                        baseCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint); // copy mask into base
                    }
                    currentPath.reset(); // abort previous path
                    pathEmpty = true;
                    drawing = false;
                    if (this.paintListener != null) {
                        this.paintListener.onStrokeEnd();
                    }
                }
                // if zoom
                if ((event.getPointerCount() >= 2) && !zooming) {
                    // get distance between two fingers
                    startSpacing = TouchGestureUtils.getFingerSpacing(event);
                    startMatrix.set(matrix);// get transform matrix
                    baseScale = currentScale;
                    TouchGestureUtils.setMidpoint(midPoint, event);//get middle position between two fingers
                    zooming = true; // start zoom
                }
                // When the pinch ends with one finger left, the image snaps back into bounds.
                if ((event.getPointerCount() <= 1) && zooming) {
                    zooming = false; // end zoom
                    onZoomEnd();
                    animateToBounds(matrix);
                }
                // Every final lift also runs the snap-back.
                if (action == MotionEvent.ACTION_UP) {
                    animateToBounds(matrix);

                }
                invalidate();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Draw
                if (canDraw && drawing) {
                    float dx = Math.abs(ix - lastX);
                    float dy = Math.abs(iy - lastY);
                    // Points closer than 4 bitmap pixels on both axes are skipped. Each segment
                    // curves through the last point to the midpoint of the last and new points,
                    // which smooths the stroke.
                    if (dx >= 4 || dy >= 4) {
                        currentPath.quadTo(lastX, lastY, (lastX + ix) / 2, (lastY + iy) / 2);
                        pathEmpty = false;
                        lastX = ix;
                        lastY = iy;
                        invalidate();
                    }
                }
                // Zoom
                if (event.getPointerCount() >= 2 && zooming) {
                    // Recomputed from the start matrix: translate by how far the finger midpoint
                    // moved, then scale by the spacing ratio about the start midpoint. E.g.
                    // spacing 200 to 300 at baseScale 1 gives 1.5, while at baseScale 12 it is
                    // capped to 15/12 = 1.25.
                    matrix.set(startMatrix);
                    PointF midPoint2 = new PointF();
                    TouchGestureUtils.setMidpoint(midPoint2, event);
                    matrix.postTranslate(midPoint2.x - midPoint.x, midPoint2.y - midPoint.y);
                    float newSpacing = TouchGestureUtils.getFingerSpacing(event);
                    // A finger spacing of 5 px or less leaves the scale unchanged.
                    if (newSpacing > 5) {
                        float scale = newSpacing / startSpacing;
                        if (baseScale * scale > 15) {
                            scale = 15 / baseScale;
                        } else if (baseScale * scale < 0) {
                            scale = 0 / baseScale;
                        }
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        currentScale = baseScale * scale;
                        float[] midpoint = MatrixUtils.getMidpoint(event.getX(0), event.getY(0),
                                event.getX(1), event.getY(1));
                        zoomPivot.set(midpoint[0], midpoint[1]);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                // 第二根手指起来
                setBrushSize(brushSize);
                if (currentScale > 15) {
                    currentScale = 15;
                } else if (currentScale < 0) {
                    currentScale = 0;
                }
                zooming = false;
            }
            default:
                break;
        }
        setImageMatrix(matrix);
        return true;
    }

    /**
     * Fills the given matrix, or a new one when null, with the aspect-preserving centred fit of
     * the drawable's intrinsic size into the view.
     */
    public Matrix getFitMatrix(Matrix matrix) {
        if (matrix == null) matrix = new Matrix();
        else matrix.reset();

        RectF bounds = MatrixUtils.obtainRect(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        RectF viewBounds = MatrixUtils.obtainRect(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(bounds, viewBounds, Matrix.ScaleToFit.CENTER);
        MatrixUtils.recycleRect(viewBounds);
        MatrixUtils.recycleRect(bounds);

        return matrix;
    }

    /**
     * Returns newMatrix times the inverse of baseMatrix: the transform that, applied after
     * baseMatrix, yields newMatrix, i.e. the zoom on top of the fit.
     */
    private Matrix relativeMatrix(Matrix newMatrix, Matrix baseMatrix) {
        Matrix relativeMatrix = MatrixUtils.copyMatrix(newMatrix);
        Matrix inverse = MatrixUtils.obtainMatrix();
        baseMatrix.invert(inverse);
        relativeMatrix.preConcat(inverse);
        MatrixUtils.recycleMatrix(inverse);
        return relativeMatrix;
    }

    /**
     * Finds how far the current matrix is from allowed bounds and animates the content matrix
     * there over 200 ms. Scale is capped at 15 absolute and kept at least 1 relative to the fit.
     * On each axis the image is then centred where it is smaller than the view, or its edge is
     * pulled to the view edge where a gap shows.
     */
    private void animateToBounds(Matrix currentMatrix) {
        boolean needsUpdate = false;
        currentMatrix = MatrixUtils.copyMatrix(currentMatrix);
        float absoluteScale = MatrixUtils.getMatrixValues(currentMatrix)[0];

        Matrix fitMatrix = MatrixUtils.obtainMatrix();
        MatrixUtils.copyMatrix(getFitMatrix(fitMatrix));
        Matrix contentMatrix = MatrixUtils.copyMatrix(relativeMatrix(currentMatrix, fitMatrix));
        float relativeScale = MatrixUtils.getMatrixValues(contentMatrix)[0];
        float minScale = relativeScale;
        float scale = 1f;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float maxScale = 15;
        // E.g. absolute scale 20 gives 0.75, and relative scale 0.5 gives 2, restoring the fit.
        // The minimum check runs last, so it wins.
        if (absoluteScale > maxScale) {
            scale = maxScale / absoluteScale;
        }
        if (minScale * scale < 1) {
            scale = 1 / minScale;
        }

        if (scale != 1f) {
            needsUpdate = true;
        }

        Matrix matrix = MatrixUtils.copyMatrix(currentMatrix);
        matrix.postScale(scale, scale, zoomPivot.x, zoomPivot.y);
        // calculate new bounds
        RectF deltaRect = MatrixUtils.obtainRect(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(deltaRect);

        // get how much we need to move the image to fill or center the view
        float deltaY;
        // E.g. view height 400 with the image mapped to top 100 and bottom 400: height 300 is
        // smaller, so deltaY = 200 - 250 = -50, centring it.
        if (deltaRect.bottom - deltaRect.top < viewHeight) {
            deltaY = viewHeight / 2f - (deltaRect.bottom + deltaRect.top) / 2f;
        } else {
            // Larger than the view: a gap at the top is closed first, otherwise one at the bottom.
            if (deltaRect.top > 0) {
                deltaY = -deltaRect.top;
            } else if (deltaRect.bottom < viewHeight) {
                deltaY = viewHeight - deltaRect.bottom;
            } else {
                deltaY = 0;
            }
        }

        float deltaX;
        if (deltaRect.right - deltaRect.left < viewWidth) {
            deltaX = viewWidth / 2f - (deltaRect.right + deltaRect.left) / 2f;
        } else {
            if (deltaRect.left > 0) {
                deltaX = -deltaRect.left;
            } else if (deltaRect.right < viewWidth) {
                deltaX = viewWidth - deltaRect.right;
            } else {
                deltaX = 0;
            }
        }

        if (deltaX != 0 || deltaY != 0) {
            needsUpdate = true;
        }

        if (needsUpdate) {
            Matrix animationEnd = MatrixUtils.copyMatrix(contentMatrix);
            animationEnd.postScale(scale, scale, zoomPivot.x, zoomPivot.y);
            animationEnd.postTranslate(deltaX, deltaY);
            // A running animation is cancelled so two animators never write the image matrix at
            // once.
            cancelAnimation(); // cancel previous animation
            animator = new MatrixAnimator(contentMatrix, animationEnd);
            animator.start();
            MatrixUtils.recycleMatrix(animationEnd);
        }

        MatrixUtils.recycleRect(deltaRect);
        MatrixUtils.recycleMatrix(matrix);
        MatrixUtils.recycleMatrix(currentMatrix);
    }

    private MatrixAnimator animator;

    /**
     * Interpolates the nine matrix values as the animated fraction goes from 0 to 1, and on each
     * frame sets the image matrix to the fit followed by the interpolated content matrix.
     */
    private class MatrixAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {

        private float[] startValues = new float[9];
        private float[] endValues = new float[9];
        private float[] currentValues = new float[9];

        public MatrixAnimator(Matrix startMatrix, Matrix endMatrix, long duration) {
            this.setFloatValues(0, 1);
            this.setDuration(duration);
            this.addUpdateListener(this);

            startMatrix.getValues(startValues);
            endMatrix.getValues(endValues);
        }

        public MatrixAnimator(Matrix startMatrix, Matrix endMatrix) {
            this(startMatrix, endMatrix, 200);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each entry moves linearly, e.g. a scale entry going from 1 to 3 is 2 at the halfway
            // frame.
            float animatedValue = (Float) animation.getAnimatedValue();
            for (int i = 0; i < 9; i++) {
                currentValues[i] = startValues[i] + ((endValues[i] - startValues[i]) * animatedValue);
            }
            Matrix contentMatrix = MatrixUtils.obtainMatrix();
            contentMatrix.setValues(currentValues);
            Matrix imageMatrix = MatrixUtils.obtainMatrix();
            PaintImageView.this.getFitMatrix(imageMatrix);
            // postConcat applies the content after the fit, matching how relativeMatrix split the
            // two.
            imageMatrix.postConcat(contentMatrix);
            PaintImageView.this.setImageMatrix(imageMatrix);
            // Resetting to 1 on each frame means the next pinch and brush sizing start from 1.
            currentScale = 1;
            baseScale = 1;
            invalidate();
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void onZoomEnd() {

    }

    public PaintImageView.PaintMode getPaintMode() {
        return this.paintMode;
    }

    /**
     * Before setImage only the mode is stored; setImage starts the brush in the stored mode.
     */
    public void setPaintMode(PaintImageView.PaintMode mode) {
        if (mode == this.paintMode) {
            return;
        }
        this.paintMode = mode;
        if (this.maskBitmap == null) {
            return;
        }
        // Copies the current mask into base so whatever it shows is kept, and drops the live path.
        // The brush then switches between clearing (DRAW) and plain painting (ERASE); strokes
        // already in history keep their own paints.
        this.baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.baseCanvas.drawBitmap(this.maskBitmap, 0, 0, this.bitmapPaint);
        this.currentPath.reset();
        this.pathEmpty = true;
        if (mode == PaintMode.DRAW) {
            this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            this.brushPaint.setXfermode(null);
        }
    }

    /**
     * Maps progress 0..1 linearly onto 3dp..24dp, e.g. 0.5 gives 13.5dp.
     */
    public void setBrushSizeProgress(float progress) {
        setBrushSize(minBrushSize + progress * (maxBrushSize - minBrushSize));
    }

    /**
     * cursorSize is in view pixels at 1.25 times the brush. The stroke is in bitmap pixels,
     * divided by fitScale and currentScale so its on-screen width stays at brushSize. E.g. 30 px
     * at fitScale 2 and zoom 1.5 gives 10 bitmap px, blurred by 3.
     */
    private void setBrushSize(float size) {
        this.brushSize = size;
        this.cursorSize = 1.25f * this.brushSize;
        if (this.brushPaint != null) {
            float newSize = this.brushSize / fitScale / currentScale;
            this.brushPaint.setStrokeWidth(newSize);
            this.brushPaint.setMaskFilter(
                    new BlurMaskFilter(newSize * 0.3f, BlurMaskFilter.Blur.NORMAL));
        }
    }

    /**
     * Refreshes imageCorners for touch mapping first. Once a filter is ready and after the first
     * touch, it draws the filtered bitmap, cuts it with the rebuilt mask, and adds the cursor,
     * then the loupe while a stroke is active.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // get image corners
        imageCorners[0] = 0;
        imageCorners[1] = 0;
        imageCorners[2] = getWidth();
        imageCorners[3] = getHeight();
        getImageMatrix().mapPoints(imageCorners);
        if (!filterReady || effectHidden) {
            return;
        }
        // The offscreen layer confines the DST_OUT mask to the filtered bitmap, so the image the
        // ImageView drew underneath is not cut.
        int n = canvas.saveLayer(0F, 0F, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        if (maskBitmap != null && touching) {
            // renew canvas
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Rebuilding the mask from base plus the live path shows the stroke in progress
            // without committing it.
            maskCanvas.drawBitmap(baseBitmap, 0, 0, null); //draw base bitmap on mask
            maskCanvas.drawPath(currentPath, brushPaint); //draw mask
            canvas.drawBitmap(filteredBitmap, getImageMatrix(), bitmapPaint); //blend
            canvas.drawBitmap(maskBitmap, getImageMatrix(), eraserPaint); //blend
            if (drawing && canDraw) {
                canvas.drawCircle(touchX, touchY, this.cursorSize / 2.0F, this.cursorPaint);
            }
        }
        canvas.restoreToCount(n);
        if (drawing && canDraw) {
            drawLoupe(canvas, touchX, touchY);
        }
    }

    /**
     * Shows the area around the touch, at the same zoom as the screen, in a corner box: the
     * half-size image, the masked filter over it, and the cursor.
     */
    private void drawLoupe(Canvas canvas, float xPosition, float yPosition) {
        loupeSource.set(
                xPosition - loupeSize / 2, yPosition - loupeSize / 2,
                xPosition + loupeSize / 2, yPosition + loupeSize / 2);

        // move loupe if it's under touch point
        if (loupeTarget.isEmpty()) {
            loupeTarget.set(loupeMargin, loupeMargin,
                    loupeSize + loupeMargin, loupeSize + loupeMargin);
        }

        // The box starts at the top-left. If the finger enters it, the box moves to the top-right
        // when the finger is on the left half, otherwise back to the top-left.
        if (loupeTarget.contains((int) xPosition, (int) yPosition)) {
            if (xPosition < getWidth() / 2) {
                loupeTarget.set(getWidth() - loupeMargin - loupeSize, loupeMargin,
                        getWidth() - loupeMargin, loupeSize + loupeMargin);
            } else {
                loupeTarget.set(loupeMargin, loupeMargin,
                        loupeSize + loupeMargin, loupeSize + loupeMargin);
            }
        }

        // restrict loupe to visible part of image
        imageBounds.set(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        getImageMatrix().mapRect(imageBounds);

        float correctionX = 0;
        float correctionY = 0;
        // Shifts the source square back inside the displayed image; the cursor is later offset by
        // the opposite amount so it still marks the finger.
        if (loupeSource.left < imageBounds.left) {
            correctionX = imageBounds.left - loupeSource.left;
        } else if (loupeSource.right > imageBounds.right) {
            correctionX = imageBounds.right - loupeSource.right;
        }

        if (loupeSource.top < imageBounds.top) {
            correctionY = imageBounds.top - loupeSource.top;
        } else if (loupeSource.bottom > imageBounds.bottom) {
            correctionY = imageBounds.bottom - loupeSource.bottom;
        }

        // Makes the source relative to the image's on-screen top-left, then converts it to bitmap
        // pixels by bitmap width over displayed width. E.g. a 500-px bitmap shown 1000 wide gives
        // ratio 0.5, so a 280-px square takes 140 bitmap pixels.
        loupeSource.offset(-imageBounds.left, -imageBounds.top);
        loupeSource.offset(correctionX, correctionY);

        // extract source bounds
        final float ratio = scaledBitmap.getWidth() / imageBounds.width();
        loupeBounds.set(
                (int) (loupeSource.left * ratio), (int) (loupeSource.top * ratio),
                (int) (loupeSource.right * ratio), (int) (loupeSource.bottom * ratio));

        // draw original bitmap
        canvas.drawBitmap(scaledBitmap, loupeBounds, loupeTarget, bitmapPaint);
        // draw current selection filtered
        canvas.saveLayer(0f, 0f, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.clipRect(loupeTarget.left, loupeTarget.top, loupeTarget.right, loupeTarget.bottom);
        canvas.drawBitmap(filteredBitmap, loupeBounds, loupeTarget, bitmapPaint);
        canvas.drawBitmap(maskBitmap, loupeBounds, loupeTarget, eraserPaint);
        canvas.drawCircle(loupeTarget.centerX() - correctionX, loupeTarget.centerY() - correctionY,
                cursorSize / 2f, cursorPaint);
        canvas.restore();

        // draw loupe border
        loupeTarget.inset(-borderWidth / 2, -borderWidth / 2);
        canvas.drawRoundRect(loupeTarget, cornerRadius, cornerRadius, borderPaint);
        loupeTarget.inset(borderWidth / 2, borderWidth / 2);
    }

    /**
     * Converts the colour into normalized RGBA for the filters, e.g. 0xFF804020 gives about 0.502,
     * 0.251, 0.125, 1.
     */
    private static jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter createFilter(BlendMode filterType, int color) {
        jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter = null;
        float[] vec = new float[]{
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f
        };
        // filterType must not be null, because switching on a null enum throws
        // NullPointerException. Hair passes FilterHairBase and then FilterSoftLight to the group.
        switch (filterType) {
            case Hair:
                GPUImageFilterGroup group = new GPUImageFilterGroup();
                group.addFilter(new FilterHairBase());
                group.addFilter(new FilterSoftLight(vec));
                filter = group;
                break;
            case Color:
                filter = new FilterColor(vec);
                break;
            case ColorBurn:
                filter = new ColorBurnFilter(vec);
                break;
            case Darken:
                filter = new FilterDarken(vec);
                break;
            case Hue:
                filter = new FilterHue(vec);
                break;
            case Lighten:
                filter = new LightenFilter(vec);
                break;
            case Multiply:
                filter = new MultiplyFilter(vec);
                break;
            case Luminosity:
                filter = new FilterLuminosity(vec);
                break;
            case Overlay:
                filter = new FilterOverlay(vec);
                break;
            case Normal:
                filter = new NormalBlendFilter(vec);
                break;
            case SoftLight:
                filter = new FilterSoftLight(vec);
                break;

        }

        return filter;
    }


    public boolean canUndo() {
        return undoStack.size() > 0;
    }

    public boolean canRedo() {
        return redoStack.size() > 0;
    }

    /**
     * Rebuilds base from scaledBitmap by replaying the remaining strokes oldest first, each with
     * its saved paint. The mask is rebuilt from base on the next draw that shows the overlay.
     */
    public void undo() {
        if (maskBitmap == null || undoStack.size() <= 0) {
            return;
        }
        PaintStroke head = undoStack.pop();// get last stroke
        redoStack.push(head); //push into redo history
        baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //clear canvas
        baseCanvas.drawBitmap(scaledBitmap, 0, 0, bitmapPaint);
        for (PaintStroke stroke : undoStack) {
            stroke.draw(baseCanvas);
        }
        currentPath.reset();
        pathEmpty = true;
        invalidate();
        if (this.paintListener != null) {
            this.paintListener.onUndo();
        }
    }

    /**
     * Replays only the restored stroke on top of base, using the same mask-then-copy steps as a
     * commit.
     */
    public void redo() {
        if (maskBitmap == null || redoStack.size() <= 0) {
            return;
        }
        PaintStroke tail = redoStack.pop();
        undoStack.push(tail);
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        maskCanvas.drawBitmap(baseBitmap, 0, 0, null);
        maskCanvas.drawPath(tail.path, tail.paint);
        baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear canvas
        baseCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
        invalidate();
        if (this.paintListener != null) {
            this.paintListener.onRedo();
        }
    }

    /**
     * Only hides the overlay in onDraw; the mask, history and live path are kept.
     */
    public void setEffectHidden(boolean hidden) {
        this.effectHidden = hidden;
        invalidate();
    }

    /**
     * One committed stroke, whose path and paint copies undo replays.
     */
    private static class PaintStroke {
        Path path;
        Paint paint;

        PaintStroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    public enum PaintMode {
        DRAW,
        ERASE;
    }

    /**
     * onStrokeStart fires on every first finger down, but onStrokeEnd only when a stroke was
     * active and the filter ready.
     */
    public interface OnPaintListener {
        void onStrokeStart();

        void onStrokeEnd();

        void onRedo();

        void onUndo();
    }
}
