/*
 * Animated circular spinner drawn in onDraw, which calls invalidate() every frame to keep the
 * animation running. The android background attribute is taken as the spinner color:
 * setBackgroundColor is overridden to keep a transparent background and store the color for the
 * arc and the half-transparent expand circle. Each frame draws into a fresh bitmap and then copies
 * it onto the canvas, so the CLEAR paint only erases pixels in that bitmap. drawExpand grows a
 * filled circle and then hollows it out while expandDone is false. drawSpinner runs whenever phase
 * is above zero; onMeasure sets phase to 50.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.lantavel.colorcam.R;

/**
 * Material Design style circular progress bar.
 */
public class MdProgressBar extends RelativeLayout {
    /**
     * Every branch of setAttributes calls setBackgroundColor, so this default is replaced once
     * construction ends.
     */
    int color = Color.parseColor("#1E88E5");

    float circleRadius = 0;
    float clearRadius = 0;

    /**
     * Set to 50 by each onMeasure. In drawExpand, 50 or more lets the hole grow to the full
     * radius, while lower values stop it at the inner edge of the ring.
     */
    int phase = 0;
    boolean expandDone = true;
    boolean complete = false;
    private Paint circlePaint;
    private Paint clearPaint;
    private Paint arcPaint;

    /**
     * Arc state in degrees: sweep grows from 1 while startAngle equals baseAngle, then the start
     * moves up and the sweep shrinks.
     */
    int sweepAngle = 1;
    int startAngle = 0;
    float rotation = 0;

    /**
     * 4 dp, worked out with the application-wide context before the constructor body runs; used as
     * a pixel width.
     */
    float ringWidth = dpToPx(4f, com.tormerio.app.framework.AppContext.getContext().getResources());

    public MdProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    protected void setAttributes(AttributeSet attrs) {
        // Set background color for circleview
        int backgroundResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
        if (backgroundResource != -1) {
            setBackgroundColor(getResources().getColor(backgroundResource));
        } else {
            String bgColor = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
            if (bgColor != null)
                setBackgroundColor(Color.parseColor(bgColor));
            else
                setBackgroundColor(getResources().getColor(R.color.md_progress_color_default));
        }

        // Minimum height of 3 dp.
        setMinimumHeight(dpToPx(3,  getResources()));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getTranslucentColor());

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));
        // CLEAR sets pixels to fully transparent, which is what punches the hole that leaves a
        // ring.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(this.color);
    }

    protected int getTranslucentColor() {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Alpha 128 of 255, roughly half opacity, used for the expanding circle.
        int translucentColor = Color.argb(128, red, green, blue);
        return translucentColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() still holds the previous layout width here and is 0 on the first measure.
        clearRadius = getWidth() / 2;
        phase = 50;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!expandDone) {
            drawExpand(canvas);
        }
        if (phase > 0) {
            drawSpinner(canvas);
        }
        invalidate();
    }

    private void drawExpand(Canvas canvas) {
        // Grows the circle by 1 px per frame until it reaches half the width, measured with
        // integer division: a width of 101 stops at 50.
        if (circleRadius < getWidth()/2) {
            circleRadius = (circleRadius >= (getWidth() / 2)) ? (getWidth() / 2.0f) : (circleRadius + 1);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, circlePaint);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2, circlePaint);

            // Once the circle is full, the transparent hole grows by 1 px per frame. It stops at
            // the ring's inner edge, or at the full radius while phase is 50 or more.
            if (phase >= 50) {
                clearRadius = (clearRadius >= (getWidth() / 2)) ? (getWidth() / 2.0f) : (clearRadius + 1);
            } else {
                clearRadius = (clearRadius >= ((getWidth() / 2) - ringWidth)) ? ((getWidth() / 2.0f - ringWidth)) : (clearRadius + 1);
            }
            bitmapCanvas.drawCircle(getWidth() / 2, getHeight() / 2, clearRadius, clearPaint);

            canvas.drawBitmap(bitmap, 0, 0, new Paint());

            if(clearRadius >= ((getWidth() / 2) - ringWidth)) {
                phase++;
            }
            // expandDone is set only when the hole reaches the full radius, leaving nothing of the
            // expand circle.
            if (clearRadius >= ((getWidth() / 2))) {
                expandDone = true;
            }
        }
    }

    private void drawSpinner(Canvas canvas) {
        // Trace from sweep 1: 49 frames of +6 reach 295, then the same frame moves start to 6 and
        // sweep to 289. After 48 more frames start is 294 and sweep is 1, so the reset below makes
        // 294 the new base.
        if (startAngle == baseAngle) {
            sweepAngle += 6; //sweepAngle increases
        }
        if (sweepAngle >= 290 || startAngle > baseAngle) {
            startAngle += 6; //startAngle increases
            sweepAngle -= 6;
        }
        if (startAngle > baseAngle + 290) {
            baseAngle = startAngle;
            startAngle = baseAngle;
            sweepAngle = 1;
        }
        // Rotation adds 4 degrees every frame on top of the arc's own motion and is never wrapped.
        rotation += 4; //rotation rate
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);

        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        // After finish() every frame draws a closed 360-degree ring.
        if (complete) { // finishing
            startAngle = 0;
            sweepAngle = 360;
        }
        // useCenter true draws a pie slice; clearing the inner circle next leaves only a ring
        // ringWidth thick.
        bitmapCanvas.drawArc(new RectF(0, 0, getWidth(), getHeight()), startAngle, sweepAngle, true, arcPaint);
        bitmapCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - ringWidth, clearPaint);

        canvas.drawBitmap(bitmap, 0, 0, new Paint());
    }

    int baseAngle = 0;

    @Override
    public void setBackgroundColor(int color) {
        // The real background stays transparent; the value given becomes the spinner color
        // instead.
        super.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        this.color = color;
    }

    public void setProgressWidth(float width) {
        // Pixel value, not dp, because it is subtracted straight from pixel radii.
        this.ringWidth = width;
    }

    public void finish() {
        this.complete = true;
    }
}
