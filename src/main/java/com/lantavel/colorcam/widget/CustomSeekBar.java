/*
 * Holds a float value clamped to min..max. Drags map the touch x to a value through the track
 * between the padded edges inset by the thumb radius, and onDraw maps values back to x the same
 * way. moveTo is the one place a drag changes the value, and it fires onProgressChanged. Release
 * then fires the two end callbacks with the final value. setRange reconfigures the bar for another
 * id and re-enables both directions.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Horizontal slider over min..max (default 0..100; android:min / android:max in XML). When the
 * range spans 0 the fill starts at 0, so it works as a two-sided slider. Listeners get the value
 * as int and as float, while dragging, on release and after release.
 */
public class CustomSeekBar extends View {

    public interface ProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void getProgressOnActionUp(int progress, float progressFloat);

        void getProgressOnFinally(int progress, float progressFloat);
    }

    public interface OnSeekBarChangeListener extends ProgressChangedListener {
    }

    /**
     * Identifier given by setRange so a shared listener can tell which setting the bar is showing.
     */
    private int id;
    private float min = 0f;
    private float max = 100f;
    private float progress = 0f;
    /**
     * When false, drags cannot lower the value; rightEnable likewise blocks raising it.
     */
    private boolean leftEnable = true;
    private boolean rightEnable = true;
    private ProgressChangedListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int[] attrIds = {android.R.attr.max, android.R.attr.min};
            // obtainStyledAttributes expects the attribute ids in ascending order, so the array is
            // sorted and each index is then looked up by binary search.
            Arrays.sort(attrIds);
            TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
            int maxIndex = Arrays.binarySearch(attrIds, android.R.attr.max);
            int minIndex = Arrays.binarySearch(attrIds, android.R.attr.min);
            max = a.getInt(maxIndex, 100);
            min = a.getInt(minIndex, 0);
            a.recycle();
        }
        // Puts the start value at 0, or at the nearest end when 0 lies outside the range, such as
        // 20 in 20..80.
        progress = clamp(0f);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0xFFDDDDDD);
        trackPaint.setStrokeWidth(2 * density);
        fillPaint.setColor(0xFFFF5A78);
        fillPaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(2 * density, 0, 0, 0x55000000);
        textPaint.setColor(0xFF666666);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(ProgressChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the bar for seek bar id with the given value and range. */
    public void setRange(int id, int value, int minValue, int maxValue) {
        this.id = id;
        this.min = minValue;
        this.max = maxValue;
        leftEnable = true;
        rightEnable = true;
        // An out-of-range value is pulled into the new range, such as 150 in 0..100 becoming 100.
        progress = clamp(value);
        invalidate();
    }

    public int getSeekBarId() {
        return id;
    }

    public int getProgress() {
        // Rounds the float value for callers and the label; 42.6 gives 43.
        return Math.round(progress);
    }

    public float getMax() {
        return max;
    }

    public void setProgress(float value) {
        progress = clamp(value);
        invalidate();
    }

    /** Back to 0 (or the nearest end of the range). */
    public void resetProgress() {
        setProgress(0f);
    }

    public boolean isLeftEnabled() {
        return leftEnable;
    }

    public boolean isRightEnabled() {
        return rightEnable;
    }

    public void setLeftEnabled(boolean enable) {
        leftEnable = enable;
    }

    public void setRightEnabled(boolean enable) {
        rightEnable = enable;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float thumbRadius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    private float valueToX(float value) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // Linear mapping onto the track. With min -100, max 100 and a track from x 20 to 220, the
        // value 0 lands at 120. An empty range puts every value at the left end, avoiding a
        // division by zero.
        return max == min ? left : left + (value - min) / (max - min) * (right - left);
    }

    private float xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // When the view is too narrow for a track, the current value stays.
        if (right <= left) {
            return progress;
        }
        return clamp(min + (x - left) / (right - left) * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        canvas.drawLine(valueToX(min), cy, valueToX(max), cy, trackPaint);
        // The fill runs from 0, or from the nearest range end, to the thumb, so in -100..100 it
        // grows left or right of the centre.
        float origin = clamp(0f);
        canvas.drawLine(valueToX(origin), cy, valueToX(progress), cy, fillPaint);
        canvas.drawCircle(valueToX(progress), cy, thumbRadius(), thumbPaint);
        // The rounded value is drawn centred above the thumb, 1.5 thumb radii over the track's
        // line.
        canvas.drawText(String.valueOf(getProgress()), valueToX(progress), cy - thumbRadius() * 1.5f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once it has started on the
                // bar.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied first, so the end callbacks get the value at the
                // point of release.
                moveTo(event.getX());
                if (listener != null) {
                    listener.getProgressOnActionUp(getProgress(), progress);
                    listener.getProgressOnFinally(getProgress(), progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float value = xToValue(x);
        // A blocked side keeps the value from moving further that way.
        if ((!rightEnable && value > progress) || (!leftEnable && value < progress)) {
            return;
        }
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(getProgress(), progress);
            }
        }
    }
}
