/*
 * Keeps an ordered list of stickers, each placed by its own matrix in an unzoomed frame, and draws
 * them through a copy of the zoom matrix handed in by updateMatrix. The focused sticker gets a
 * frame and two handle circles. These are drawn in view pixels after the zoom is taken off the
 * canvas. On the down event a touch picks one of four modes, and the move events then translate,
 * scale or rotate the focused sticker's matrix. Touch points are mapped back through the inverse
 * zoom, so moves follow the finger at any zoom. Focus changes, downs, moves and clicks go to the
 * listener when one is set.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantavel.colorcam.engine.camera.FaceOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of movable stickers over an image. Stickers live in the unzoomed frame of this view; the
 * zoom of the image below (updateMatrix) is applied when drawing and to touches. Drag moves the
 * touched sticker, the lower-right handle or two fingers scale and rotate it, the upper-left
 * handle deletes it.
 */
public class StickerContainerView extends View {

    /**
     * onFocusChange can get null for either side (focus from or to no sticker), and onDown gets
     * null for a down on empty space.
     */
    public interface OnDrawableEventListener {
        void onFocusChange(StickerItem oldFocus, StickerItem newFocus);

        void onDown(StickerItem stickerItem);

        void onMove(StickerItem stickerItem);

        void onClick(StickerItem stickerItem);

        void selectCancel();
    }

    /** The same events, as the editor screen listens to them. */
    public interface StickerSelectListener extends OnDrawableEventListener {
    }

    /**
     * What moves do during the current gesture: nothing, move the sticker, scale and rotate it by
     * the lower-right handle, or scale and rotate it by two fingers.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_HANDLE = 2;
    private static final int MODE_PINCH = 3;

    /**
     * Draw order: the last item is drawn on top and is the first one found by hit testing.
     */
    private final List<StickerItem> stickers = new ArrayList<>();
    /**
     * Copy of the image zoom from updateMatrix; it is identity until then, so stickers draw
     * unzoomed.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StickerItem focused;
    private OnDrawableEventListener listener;
    private ZoomImageView zoomImageView;
    private int mode = MODE_NONE;
    /**
     * lastX and lastY hold the previous touch point for move deltas. downX and downY keep the down
     * point for click detection. lastDistance and lastAngle hold the previous two-finger span and
     * angle during a pinch.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private float lastDistance;
    private float lastAngle;

    public StickerContainerView(Context context) {
        this(context, null);
    }

    public StickerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.WHITE);
    }

    public void setOnDrawableEventListener(OnDrawableEventListener listener) {
        this.listener = listener;
    }

    public void setZoomImage(ZoomImageView zoomImageView) {
        this.zoomImageView = zoomImageView;
    }

    /** The zoom of the image below, in view pixels. */
    public void updateMatrix(Matrix matrix) {
        // The values are copied, so later changes to the caller's matrix do not move the stickers
        // until this is called again.
        zoomMatrix.set(matrix);
        invalidate();
    }

    /** Sets the alpha of the focused sticker. */
    public void setStickerAlpha(int alpha) {
        // Does nothing when no sticker is focused; the item clamps the alpha to 0..255.
        if (focused != null) {
            focused.setAlpha(alpha);
            invalidate();
        }
    }

    /** Adds a sticker in the middle, a third of the view's shorter side wide, and focuses it. */
    public StickerItem addSticker(Bitmap bitmap, String name, String path, int alpha) {
        StickerItem item = new StickerItem(bitmap, name, path, alpha);
        // Before layout the view's size is 0, so the bitmap's own size is used as the frame; the
        // sticker is then a third of its own size, centred in its own box.
        float width = getWidth() > 0 ? getWidth() : bitmap.getWidth();
        float height = getHeight() > 0 ? getHeight() : bitmap.getHeight();
        // E.g. a 900×600 view and a 300×150 bitmap: the shorter side 600 / 3 = 200, divided by the
        // longer bitmap side 300, gives 0.667. The sticker is then 200×100 and is moved to (350,
        // 250) to centre it.
        float scale = Math.min(width, height) / 3f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        item.matrix.setScale(scale, scale);
        item.matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        stickers.add(item);
        setFocused(item);
        invalidate();
        return item;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public StickerItem getSticker(int index) {
        return stickers.get(index);
    }

    public void removeAllStickers() {
        stickers.clear();
        setFocused(null);
        invalidate();
    }

    /** Moves every sticker by matrix (e.g. when the image under them is fitted anew). */
    public void transformStickers(Matrix matrix) {
        // postConcat applies matrix after each sticker's own placement, so it acts in the
        // container's unzoomed frame.
        for (StickerItem item : stickers) {
            item.matrix.postConcat(matrix);
        }
        invalidate();
    }

    /** Drops the focus frame, e.g. before the view is captured. */
    public void clearFocus() {
        setFocused(null);
        invalidate();
    }

    /**
     * One overlay per sticker: its drawable (with the sticker's alpha), its unrotated bounds in
     * this view's unzoomed frame, and its rotation in degrees.
     */
    public List<FaceOverlay> getStickerInfoList() {
        // A new drawable is built for each sticker on every call, so setting its alpha leaves the
        // sticker's own alpha as it is.
        List<FaceOverlay> overlays = new ArrayList<>();
        for (StickerItem item : stickers) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), item.bitmap);
            drawable.setAlpha(item.getAlpha());
            overlays.add(new FaceOverlay(drawable, item.getUnrotatedRect(), item.getRotation()));
        }
        return overlays;
    }

    public List<String> getStickerNameList() {
        List<String> names = new ArrayList<>();
        for (StickerItem item : stickers) {
            names.add(item.name);
        }
        return names;
    }

    private void setFocused(StickerItem item) {
        // The listener is told only on a real change, so focusing the already focused sticker
        // fires nothing.
        if (focused != item) {
            StickerItem old = focused;
            focused = item;
            if (listener != null) {
                listener.onFocusChange(old, item);
            }
        }
    }

    private float handleRadius() {
        // 10 dp; a touch counts as on a handle within 1.5 times this distance (see near).
        return 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stickers are drawn with the zoom applied. The canvas is restored before the frame is
        // drawn, so the frame's stroke and the handles keep their size at any zoom.
        canvas.save();
        canvas.concat(zoomMatrix);
        for (StickerItem item : stickers) {
            bitmapPaint.setAlpha(item.getAlpha());
            canvas.drawBitmap(item.bitmap, item.matrix, bitmapPaint);
        }
        canvas.restore();
        if (focused != null) {
            float[] corners = focusedCornersOnScreen();
            // Joins corners 0-1, 1-2, 2-3 and 3-0; j wraps the last corner back to the first.
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                canvas.drawLine(corners[i * 2], corners[i * 2 + 1], corners[j * 2], corners[j * 2 + 1], framePaint);
            }
            // The upper-left corner (values 0 and 1) is the delete handle; the lower-right corner
            // (values 4 and 5) is the scale-and-rotate handle.
            canvas.drawCircle(corners[0], corners[1], handleRadius(), handlePaint);
            canvas.drawCircle(corners[4], corners[5], handleRadius(), handlePaint);
        }
    }

    /** Corners of the focused sticker on screen: upper-left, upper-right, lower-right, lower-left. */
    private float[] focusedCornersOnScreen() {
        float w = focused.bitmap.getWidth();
        float h = focused.bitmap.getHeight();
        float[] pts = {0, 0, w, 0, w, h, 0, h};
        // Bitmap corners go through the sticker's matrix into the unzoomed frame, then through the
        // zoom into view pixels; the order matters.
        focused.matrix.mapPoints(pts);
        zoomMatrix.mapPoints(pts);
        return pts;
    }

    private float[] toStickerFrame(float x, float y) {
        // If the zoom cannot be inverted, inverse stays identity and the point comes back
        // unchanged.
        Matrix inverse = new Matrix();
        zoomMatrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p;
    }

    private StickerItem findStickerAt(float x, float y) {
        float[] p = toStickerFrame(x, y);
        // Searched from the end, so the topmost sticker wins where stickers overlap.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(p[0], p[1])) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private static boolean near(float x, float y, float px, float py, float r) {
        // The hit area is 1.5 times the drawn radius; e.g. at density 2 a handle is drawn with a
        // 20 px radius and reacts within 30 px.
        return Math.hypot(x - px, y - py) <= r * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so its touches go on to views below.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = lastX = x;
                downY = lastY = y;
                // Handles are tested before stickers, so a handle lying over another sticker still
                // works. Where both handles overlap, delete wins because it is tested first.
                if (focused != null) {
                    float[] corners = focusedCornersOnScreen();
                    if (near(x, y, corners[0], corners[1], handleRadius())) {
                        // Deleting ends the gesture: with no focus and mode NONE, later moves of
                        // this touch return false and move nothing, and no onDown is sent.
                        StickerItem removed = focused;
                        stickers.remove(removed);
                        setFocused(null);
                        invalidate();
                        mode = MODE_NONE;
                        return true;
                    }
                    if (near(x, y, corners[4], corners[5], handleRadius())) {
                        mode = MODE_HANDLE;
                        if (listener != null) {
                            listener.onDown(focused);
                        }
                        return true;
                    }
                }
                StickerItem hit = findStickerAt(x, y);
                if (hit == null) {
                    // selectCancel is sent only if a sticker was focused before this touch;
                    // onDown(null) is sent either way.
                    boolean hadFocus = focused != null;
                    setFocused(null);
                    invalidate();
                    if (listener != null) {
                        listener.onDown(null);
                        if (hadFocus) {
                            listener.selectCancel();
                        }
                    }
                    mode = MODE_NONE;
                    // Touches beside the stickers go on to the view below.
                    return false;
                }
                // The touched sticker comes to the top.
                stickers.remove(hit);
                // Being last in the list, it is also hit-tested first from now on.
                stickers.add(hit);
                setFocused(hit);
                mode = MODE_DRAG;
                if (listener != null) {
                    listener.onDown(hit);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns any gesture on a focused sticker, even a handle drag, into
                // a pinch. The starting span and angle are saved so that moves apply only the
                // changes.
                if (focused != null && event.getPointerCount() >= 2) {
                    mode = MODE_PINCH;
                    lastDistance = distance(event);
                    lastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (focused == null) {
                    // With no focus nothing is moved; the gesture stays claimed only while a mode
                    // is set.
                    return mode != MODE_NONE;
                }
                if (mode == MODE_DRAG) {
                    // Both points are mapped back through the zoom, so a 100 px finger move at 2×
                    // zoom moves the sticker 50 px in its frame and keeps it under the finger.
                    float[] p0 = toStickerFrame(lastX, lastY);
                    float[] p1 = toStickerFrame(x, y);
                    focused.matrix.postTranslate(p1[0] - p0[0], p1[1] - p0[1]);
                } else if (mode == MODE_HANDLE) {
                    // Scales by the ratio of the finger's distances from the sticker centre and
                    // rotates by the change of its angle around that centre; e.g. going from 50 to
                    // 75 px away scales by 1.5.
                    float[] c = focused.center();
                    float[] p0 = toStickerFrame(lastX, lastY);
                    float[] p1 = toStickerFrame(x, y);
                    float d0 = (float) Math.hypot(p0[0] - c[0], p0[1] - c[1]);
                    float d1 = (float) Math.hypot(p1[0] - c[0], p1[1] - c[1]);
                    // If the previous point lies on the centre, d0 is 0 and scaling is skipped so
                    // nothing is divided by zero; rotation still runs.
                    if (d0 > 0) {
                        float s = d1 / d0;
                        focused.matrix.postScale(s, s, c[0], c[1]);
                    }
                    float a0 = (float) Math.toDegrees(Math.atan2(p0[1] - c[1], p0[0] - c[0]));
                    float a1 = (float) Math.toDegrees(Math.atan2(p1[1] - c[1], p1[0] - c[0]));
                    focused.matrix.postRotate(a1 - a0, c[0], c[1]);
                } else if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float[] c = focused.center();
                    float d = distance(event);
                    float a = angle(event);
                    if (lastDistance > 0) {
                        focused.matrix.postScale(d / lastDistance, d / lastDistance, c[0], c[1]);
                    }
                    focused.matrix.postRotate(a - lastAngle, c[0], c[1]);
                    lastDistance = d;
                    lastAngle = a;
                }
                // Updated in every mode, so each drag or handle delta starts from the previous
                // event.
                lastX = x;
                lastY = y;
                if (listener != null) {
                    listener.onMove(focused);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A click is a drag that ended within 10 dp of its down point; handle and pinch
                // gestures never count as clicks.
                if (focused != null && mode == MODE_DRAG && Math.hypot(x - downX, y - downY) < 10 * getResources().getDisplayMetrics().density) {
                    if (listener != null) {
                        listener.onClick(focused);
                    }
                }
                mode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
        }
        // Other actions, such as one finger leaving a pinch, keep the mode. A pinch left with one
        // finger therefore moves nothing until the touch ends.
        return mode != MODE_NONE;
    }

    private static float distance(MotionEvent event) {
        // Span between pointers 0 and 1; callers check that at least two pointers are down.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // Angle in degrees of the segment from pointer 0 to pointer 1, from -180 to 180; the pinch
        // uses only its change between events.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
