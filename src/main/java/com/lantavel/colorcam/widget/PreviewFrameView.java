/*
 * Renders a square inset showing the part of a displayed bitmap around a touch point, framed by a
 * white rounded border, and parks it in the top-left or top-right corner of a RelativeLayout
 * parent. Each drawPreview call maps the bitmap into the preview view's coordinates through its
 * image matrix and clamps the crop square inside the shown image. It then scales the crop to
 * bitmap pixels, draws it into one reused off-screen buffer, lets an optional DrawCallback paint
 * over it, and shows the buffer. When the touch point enters the inset's current corner, the inset
 * switches sides.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;

public class PreviewFrameView extends AppCompatImageView {
    /**
     * Crop square, first in preview-view coordinates and later shifted into coordinates relative
     * to the shown image.
     */
    private RectF cropRect = new RectF();
    /**
     * Where the crop is drawn inside buffer, offset by borderWidth so the stroke fits around it.
     */
    private RectF frameRect = new RectF();
    /**
     * Area the inset covers over the preview, used to detect a touch underneath it.
     */
    private RectF touchZone = new RectF();
    private Rect sourceRect = new Rect();
    private RectF imageBounds = new RectF();
    private Paint fillPaint;
    private Paint strokePaint;
    private int frameSize;
    private int borderWidth;
    private int cornerRadius;
    private int margin;
    private static final float strokeWidth = DisplayUtils.dpToPx(2);
    private RelativeLayout.LayoutParams leftParams;
    private RelativeLayout.LayoutParams rightParams;
    private boolean alignRight = false;
    private Canvas canvas;
    /**
     * One bitmap is reused for every frame and passed to setImageBitmap on each call.
     */
    private Bitmap buffer;
    private DrawCallback drawCallback;

    public interface DrawCallback {

        void onDraw(Canvas canvas, RectF frameRect, float dx, float dy);
    }

    public void setCustomDrawCallback(DrawCallback callback) {
        this.drawCallback = callback;
    }


    /**
     * Constructor
     *
     * @see ImageView#ImageView(Context, AttributeSet, int)
     */
    public PreviewFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inset side is 26% of the screen width; for example, 1080 px gives 280.
        frameSize = (int) (DisplayUtils.getScreenWidth() * 0.26);
        borderWidth = DisplayUtils.dpToPx(2);
        cornerRadius = (int) AppContext.getContext().getResources().getDimension(R.dimen.preview_window_corner_radius);
        margin = DisplayUtils.dpToPx(5);
        leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setFilterBitmap(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.WHITE);
        // The buffer leaves borderWidth on every side of the frame for the border stroke.
        buffer = Bitmap.createBitmap(frameSize + borderWidth * 2, frameSize + borderWidth * 2, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);

        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.setMargins(0, margin, margin, 0);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.setMargins(margin, margin, 0, 0);
    }

    /**
     * Constructor
     *
     * @see ImageView#ImageView(Context, AttributeSet)
     */
    public PreviewFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @see ImageView#ImageView(Context)
     */
    public PreviewFrameView(Context context) {
        this(context, null);
    }

    public void drawPreview(Bitmap bitmap, ImageView previewView, PointF center) {
        float moveX = 0;
        float moveY = 0;
        // frameSize / 2 is integer division, so an odd frameSize gives a crop one pixel narrower
        // than the frame.
        cropRect.set(center.x - frameSize / 2, center.y - frameSize / 2, center.x + frameSize / 2, center.y + frameSize / 2);
        // Both rectangles are set lazily on the first call. After that, frameRect stays fixed and
        // only touchZone moves, when the inset switches sides.
        if (frameRect.isEmpty()) {
            frameRect.set(borderWidth, borderWidth, frameSize + borderWidth, frameSize + borderWidth);
            touchZone.set(margin, margin, frameSize + margin, frameSize + margin);
        }
        // A touch under the inset moves it: a touch in the left half of the preview sends it to
        // the right corner, otherwise to the left, and touchZone follows it.
        if (touchZone.contains(((int) center.x), (int) center.y)) {
            if (center.x < previewView.getWidth() / 2) {
                alignRight = true;
                touchZone.set(previewView.getWidth() - margin - frameSize, margin, previewView.getWidth() - margin, frameSize + margin);
            } else {
                alignRight = false;
                touchZone.set(margin, margin, frameSize + margin, frameSize + margin);
            }
        }

        //calculating offset
        imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Mapping the bitmap's full bounds through the image matrix gives the rectangle the image
        // actually occupies in the preview.
        Matrix m = previewView.getImageMatrix();
        m.mapRect(imageBounds);
        // If the crop extends past an edge of the shown image, moveX and moveY push it back
        // inside. For example, an image left of 0 and a crop left of -50 give moveX 50.
        if (cropRect.left < imageBounds.left) moveX = imageBounds.left - cropRect.left;
        else if (cropRect.right > imageBounds.right)
            moveX = imageBounds.right - cropRect.right;
        if (cropRect.top < imageBounds.top) moveY = imageBounds.top - cropRect.top;
        else if (cropRect.bottom > imageBounds.bottom)
            moveY = imageBounds.bottom - cropRect.bottom;
        // Converts the crop to coordinates relative to the shown image, then applies the edge
        // correction.
        cropRect.offset(-imageBounds.left, -imageBounds.top);
        cropRect.offset(moveX, moveY);
        // One factor taken from the width serves both axes. For example, a 2000 px bitmap shown
        // 1000 px wide gives 2, so a 280 px crop reads 560 bitmap pixels.
        float scale = bitmap.getWidth() / imageBounds.width();
        sourceRect.set((int) (cropRect.left * scale), (int) (cropRect.top * scale), (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));

        //drawing bitmap
        canvas.drawBitmap(bitmap, sourceRect, frameRect, fillPaint);

        //custom drawing on top of the magnified image
        if (drawCallback != null) {
            // moveX and moveY tell the overlay how far the crop was shifted, since after a shift
            // the touch point is no longer at the frame centre.
            drawCallback.onDraw(canvas, frameRect, moveX, moveY);
        }
        //draw the edge of the magnifier
        frameRect.inset(-borderWidth / 2, -borderWidth / 2);
        canvas.drawRoundRect(frameRect, cornerRadius, cornerRadius, strokePaint);
        frameRect.inset(borderWidth / 2, borderWidth / 2);

        setImageBitmap(buffer);
        // The layout params are swapped on every call, even when the side has not changed.
        if (alignRight) {
            setLayoutParams(rightParams);
        } else {
            setLayoutParams(leftParams);
        }
    }

}
