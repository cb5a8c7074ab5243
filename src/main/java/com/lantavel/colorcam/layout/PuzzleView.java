/*
 * Keeps a list of ImageItems, each bound by its position to a shape of the LayoutSource, and draws
 * them over a white background, then optional shape and outer lines, then the selection outline.
 * Shapes are mapped to the view's bounds only once the view has a size, so pieces get their fitted
 * matrix either at creation or in onSizeChanged. onTouchEvent drives a gesture from ACTION_DOWN,
 * which picks touchedItem, to ACTION_UP, which either passes an unmoved gesture to onTap or
 * returns the moved piece to its shape. Selection changes are reported to the two listeners from
 * onTap only.
 */
package com.lantavel.colorcam.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.Shape;
import com.lantavel.colorcam.layout.shape.Segment;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage canvas: one ImageItem per shape of the layout, each clipped to its polygon. A tap
 * selects or unselects a piece; one finger drags it and two fingers zoom it, and on release it
 * snaps back to cover its shape. The selected piece can be replaced, rotated, flipped or
 * mirrored.
 */
public class PuzzleView extends View {

    public interface OnPieceSelectedStatusChangeListener {
        void onPieceSelected(ImageItem content, int pos);

        void onPieceUnselected(ImageItem content, int pos);
    }

    public interface PieceClickListener {
        void onPieceClick(boolean selected);
    }

    /**
     * Null until setPuzzleLayout; while it is null, addPiece, changeLayout, drawing and touch
     * handling do nothing of their own.
     */
    private LayoutSource puzzleLayout;
    /**
     * The item at index i always uses shape i, and listeners receive this index as the piece's
     * position.
     */
    private final List<ImageItem> items = new ArrayList<>();
    private final RectF bounds = new RectF();
    /**
     * The outlined piece, and the target of replacePiece, rotatePiece, flipPiece and mirrorPiece.
     */
    private ImageItem selectedItem;
    /**
     * Set only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; null when the gesture began
     * outside every piece.
     */
    private ImageItem touchedItem;

    private boolean touchEnable = true;
    private boolean needDrawLine;
    private boolean needDrawOuterLine;
    /**
     * Passed to every item built by createItem, and to existing items when changed.
     */
    private int animateDuration = 300;

    private OnPieceSelectedStatusChangeListener selectedStatusChangeListener;
    private PieceClickListener pieceClickListener;

    private final Paint linePaint;
    private final Paint selectedPaint;
    /**
     * A single finger must pass this many pixels on either axis before a drag starts; below it,
     * release counts as a tap.
     */
    private final int touchSlop;

    private final PointF downPoint = new PointF();
    private final PointF startMidPoint = new PointF();
    private float startDistance;
    private boolean moved;
    private boolean zooming;

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Strokes are given in density-independent units: at density 2 the lines are 8 px wide and
        // the selection outline 6 px.
        float density = context.getResources().getDisplayMetrics().density;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(context.getResources().getColor(R.color.color_accent_primary));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(3 * density);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * All pieces are dropped, so they must be added again with addPiece; without a size yet, the
     * mapping waits for onSizeChanged.
     */
    public void setPuzzleLayout(LayoutSource layout) {
        puzzleLayout = layout;
        items.clear();
        selectedItem = null;
        if (hasSize()) {
            puzzleLayout.layoutIn(bounds);
        }
        invalidate();
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    public void setAnimateDuration(int animateDuration) {
        this.animateDuration = animateDuration;
        for (ImageItem item : items) {
            item.setAnimDuration(animateDuration);
        }
    }

    public void setOnPieceSelectedStatusChangeListener(OnPieceSelectedStatusChangeListener listener) {
        this.selectedStatusChangeListener = listener;
    }

    public void setOnPieceClickListener(PieceClickListener listener) {
        this.pieceClickListener = listener;
    }

    /**
     * Puts the bitmap into the next empty shape. Once every shape holds a piece, more are ignored.
     */
    public void addPiece(Bitmap bitmap) {
        // With a layout of 4 shapes and 4 items, a fifth bitmap is ignored; otherwise the new
        // piece takes shape index items.size().
        if (puzzleLayout == null || items.size() >= puzzleLayout.getCount()) {
            return;
        }
        items.add(createItem(new BitmapDrawable(getResources(), bitmap), items.size()));
        invalidate();
    }

    /**
     * Puts the bitmap into the selected piece, fitted anew to its shape.
     */
    public void replacePiece(Bitmap bitmap) {
        if (selectedItem == null) {
            return;
        }
        selectedItem.setDrawable(new BitmapDrawable(getResources(), bitmap));
        if (hasSize()) {
            // Without a size the fit waits for onSizeChanged, which fits every item on the first
            // sizing.
            selectedItem.setMatrix(MatrixUtils.createFitMatrix(selectedItem, 0));
        }
        invalidate();
    }

    /**
     * Lays the current pieces into new shapes. A piece keeps its place while the new layout has
     * room for it; extra shapes take the photos again in turn (photoCount of them).
     */
    public void changeLayout(int photoCount, List<Shape> shapes) {
        if (puzzleLayout == null) {
            return;
        }
        // The drawables are kept before the items are cleared below, since they are the only
        // content carried into the new layout.
        List<Drawable> drawables = new ArrayList<>();
        for (ImageItem item : items) {
            drawables.add(item.getDrawable());
        }

        puzzleLayout.setShapes(shapes);
        if (hasSize()) {
            puzzleLayout.layoutIn(bounds);
        }

        items.clear();
        // The selection is dropped without calling the listeners.
        selectedItem = null;
        for (int i = 0; i < puzzleLayout.getCount(); i++) {
            // With 2 old pieces and photoCount 2, a 4-shape layout gets drawables 0, 1, 0, 1. With
            // photoCount 3, shape 2 asks for index 2, which does not exist, so the loop stops and
            // shapes 2 and 3 stay empty. Math.max keeps the modulo off zero; with no old pieces,
            // index 0 breaks at once and no items are made.
            int index = i < drawables.size() ? i : i % Math.max(photoCount, 1);
            if (index >= drawables.size()) {
                break;
            }
            items.add(createItem(drawables.get(index), i));
        }
        invalidate();
    }

    public void rotatePiece(float degrees) {
        if (selectedItem != null) {
            selectedItem.rotate(degrees);
            invalidate();
        }
    }

    /**
     * Turns the selected piece upside down.
     */
    public void flipPiece() {
        if (selectedItem != null) {
            selectedItem.flipVertical();
            invalidate();
        }
    }

    /**
     * Mirrors the selected piece left to right.
     */
    public void mirrorPiece() {
        if (selectedItem != null) {
            selectedItem.flipHorizontal();
            invalidate();
        }
    }

    /**
     * Drops the selection without telling the listeners; the caller already restores its panel.
     */
    public void clearSelection() {
        selectedItem = null;
    }

    /**
     * Draws the collage at the view's size, without the selection outline.
     */
    public Bitmap createBitmap() {
        // Bitmap.createBitmap rejects a zero size, so an unmeasured view yields a 1x1 bitmap, left
        // white because drawPuzzle stops before drawing pieces.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawPuzzle(canvas, false);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds are stored even without a layout, so a later setPuzzleLayout or changeLayout
        // can map shapes into them.
        bounds.set(0, 0, w, h);
        if (puzzleLayout == null) {
            return;
        }
        puzzleLayout.layoutIn(bounds);
        for (ImageItem item : items) {
            // An old size of 0 means this is the first sizing, so pieces are fitted at once; later
            // size changes animate them to the new fit.
            if (oldw == 0 || oldh == 0) {
                // Pieces added before the first layout had no shape size yet.
                item.setMatrix(MatrixUtils.createFitMatrix(item, 0));
            } else {
                item.animateToFit(this, true);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPuzzle(canvas, true);
    }

    private void drawPuzzle(Canvas canvas, boolean withSelection) {
        canvas.drawColor(Color.WHITE);
        if (puzzleLayout == null || !hasSize()) {
            return;
        }
        // Items are drawn in list order, so a later piece paints over an earlier one where they
        // overlap.
        for (ImageItem item : items) {
            item.draw(canvas);
        }
        // Every shape of the layout is outlined, including shapes that hold no piece.
        if (needDrawLine) {
            for (int i = 0; i < puzzleLayout.getCount(); i++) {
                canvas.drawPath(puzzleLayout.getShape(i).getPath(), linePaint);
            }
        }
        if (needDrawOuterLine) {
            for (Segment edge : puzzleLayout.getEdges()) {
                canvas.drawLine(edge.getStart().x, edge.getStart().y, edge.getEnd().x, edge.getEnd().y, linePaint);
            }
        }
        // The outline is drawn last so it stays above the pieces and the lines.
        if (withSelection && selectedItem != null) {
            canvas.drawPath(selectedItem.getShape().getPath(), selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When handled here, every event returns true so the view keeps receiving the rest of the
        // gesture.
        if (!touchEnable || puzzleLayout == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.set(event.getX(), event.getY());
                moved = false;
                zooming = false;
                // The first item in list order whose shape contains the point wins; a touch on no
                // piece leaves touchedItem null, and its release still reaches onTap.
                touchedItem = findItemAt(event.getX(), event.getY());
                if (touchedItem != null) {
                    touchedItem.saveMatrix();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a zoom; moved is set so that releasing after a
                // zoom is never taken as a tap.
                if (touchedItem != null && event.getPointerCount() == 2) {
                    zooming = true;
                    moved = true;
                    startDistance = distance(event);
                    midPoint(event, startMidPoint);
                    touchedItem.saveMatrix();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchedItem == null) {
                    break;
                }
                if (zooming && event.getPointerCount() >= 2) {
                    PointF mid = new PointF();
                    midPoint(event, mid);
                    // For example, fingers 200 px apart at the start and 300 px now give 1.5. A
                    // start distance of 0 keeps the scale at 1 instead of dividing by zero. The
                    // offset is how far the midpoint has travelled since the zoom began.
                    float scale = startDistance > 0 ? distance(event) / startDistance : 1;
                    touchedItem.scaleAndTranslate(scale, scale, mid, mid.x - startMidPoint.x, mid.y - startMidPoint.y);
                    invalidate();
                } else if (!zooming) {
                    float dx = event.getX() - downPoint.x;
                    float dy = event.getY() - downPoint.y;
                    // dx and dy are totals from downPoint, not steps since the last event. With a
                    // slop of 16, a 10 px move does nothing, and a 20 px move starts the drag with
                    // the full 20 px; after that, the piece keeps following even back inside the
                    // slop.
                    if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moved = true;
                        touchedItem.translateBy(dx, dy);
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (zooming && touchedItem != null) {
                    // The rest of the gesture is not a drag from the first finger's start.
                    zooming = false;
                    touchedItem.saveMatrix();
                    // With two pointers, lifting pointer 0 leaves pointer 1, and lifting pointer 1
                    // leaves pointer 0.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    downPoint.set(event.getX(remaining), event.getY(remaining));
                }
                break;

            case MotionEvent.ACTION_UP:
                // An unmoved gesture is a tap even when no piece was hit.
                if (!moved) {
                    onTap(touchedItem);
                } else if (touchedItem != null) {
                    // If isScaleFitted reports false, the piece animates back to a fit; otherwise
                    // snapInside moves it back within its shape.
                    if (!touchedItem.isScaleFitted()) {
                        touchedItem.animateToFit(this, false);
                    } else {
                        touchedItem.snapInside(this);
                    }
                    invalidate();
                }
                touchedItem = null;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never counts as a tap.
                if (touchedItem != null) {
                    touchedItem.snapInside(this);
                    invalidate();
                }
                touchedItem = null;
                break;
        }
        return true;
    }

    /**
     * A tap on a piece selects it, a tap on the selected piece or outside every piece drops the
     * selection.
     */
    private void onTap(ImageItem item) {
        ImageItem previous = selectedItem;
        // With A selected, a tap on B selects B and reports only onPieceSelected for B, without
        // onPieceUnselected for A. A second tap on A reports onPieceUnselected for A. A tap on
        // nothing, with nothing selected, reports nothing.
        selectedItem = (item == null || item == previous) ? null : item;
        if (selectedItem != null) {
            if (selectedStatusChangeListener != null) {
                selectedStatusChangeListener.onPieceSelected(selectedItem, items.indexOf(selectedItem));
            }
        } else if (previous != null) {
            if (selectedStatusChangeListener != null) {
                selectedStatusChangeListener.onPieceUnselected(previous, items.indexOf(previous));
            }
        }
        // Fires when a piece was hit or a selection was dropped; its argument tells whether a
        // piece is selected now.
        if (pieceClickListener != null && (item != null || previous != null)) {
            pieceClickListener.onPieceClick(selectedItem != null);
        }
        invalidate();
    }

    private ImageItem findItemAt(float x, float y) {
        for (ImageItem item : items) {
            if (item.containsPoint(x, y)) {
                return item;
            }
        }
        return null;
    }

    private ImageItem createItem(Drawable drawable, int pos) {
        // The identity matrix stays until the view has a size and the item can be fitted to its
        // shape.
        ImageItem item = new ImageItem(drawable, puzzleLayout.getShape(pos), new Matrix());
        item.setAnimDuration(animateDuration);
        if (hasSize()) {
            item.setMatrix(MatrixUtils.createFitMatrix(item, 0));
        }
        return item;
    }

    /**
     * True once the view has a size, so the layout's shapes are mapped.
     */
    private boolean hasSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 are used, whatever the pointer count.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static void midPoint(MotionEvent event, PointF out) {
        out.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
