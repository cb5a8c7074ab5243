/*
 * Draws five ringed circles of growing radius joined by short bars, and lets a tap pick one. The
 * selected index is filled with the accent colour and reported through SizeSelectListener.
 * Positions and radii are fractions of the view width, so the control scales with its width. Style
 * 1 draws translucent white rings with thin dark outlines; any other style draws flat light grey.
 * setCurrentSelect changes the selection without calling the listener.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantavel.colorcam.R;

public class CircleSizeSelectView extends View {
    /**
     * Circle radius as a fraction of view width, e.g. 15 to 47 px for a 1000 px wide view.
     */
    private static final float[] sizeRatios = new float[]{0.015f, 0.023f, 0.031f, 0.039f, 0.047f};
    /**
     * White at alpha 255*7/10 = 178.
     */
    private static final int translucentWhite = ColorUtils.setAlphaComponent(Color.WHITE, 255 * 7 / 10);
    /**
     * Must be within 0 to 4, because onDraw indexes sizeRatios with it.
     */
    private int currentSelect = 0;
    private CircleSizeSelectView.SizeSelectListener selectListener;
    /**
     * 1 gives the translucent outlined look; any other value gives flat grey.
     */
    private int style = 0;

    public CircleSizeSelectView(Context context) {
        super(context);
    }


    public CircleSizeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleSizeSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCurrentSelect(int select) {
        this.currentSelect = select;
        invalidate();
    }

    public void setSelectChangedListener(CircleSizeSelectView.SizeSelectListener listener) {
        this.selectListener = listener;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int mainColor = getContext().getResources().getColor(R.color.colorAccent);
        int white = Color.WHITE;
        int half_white = Color.parseColor("#1a000000");
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        int fillColor;
        if (style == 1) {
            // software layer so the outline shadows are drawn
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fillColor = translucentWhite;
        } else {
            fillColor = Color.parseColor("#e6e6e6");
        }
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.STROKE);
        float y = getHeight() / 2f;
        float width = getWidth();

        for (int i = 0; i < sizeRatios.length; i++) {
            if (i > 0) {
                paint.setColor(fillColor);
                paint.setStrokeWidth(0.012f * width);
                // Each bar runs from the outer edge of the previous ring to the outer edge of the
                // next ring, allowing half a ring stroke at each end. For width 1000, the bar from
                // circle 0 to circle 1 runs from 60+15+5=80 to 280-23-5=252, 12 px thick.
                canvas.drawLine(getCircleX(i - 1) + sizeRatios[i - 1] * width + 0.01f * width / 2, y, getCircleX(i) - sizeRatios[i] * width - 0.01f * width / 2, y, paint);
                if (style == 1) {
                    paint.setColor(half_white);
                    paint.setStrokeWidth(2);
                    // Style 1 also outlines the bar's top and bottom edges with 2 px dark lines.
                    canvas.drawLine(getCircleX(i - 1) + sizeRatios[i - 1] * width + 0.01f * width / 2, y - 0.012f * width / 2, getCircleX(i) - sizeRatios[i] * width - 0.01f * width / 2, y - 0.012f * width / 2, paint);
                    canvas.drawLine(getCircleX(i - 1) + sizeRatios[i - 1] * width + 0.01f * width / 2, y + 0.012f * width / 2, getCircleX(i) - sizeRatios[i] * width - 0.01f * width / 2, y + 0.012f * width / 2, paint);
                }

            }

        }
        for (int i = 0; i < sizeRatios.length; i++) {
            paint.setStrokeWidth(0.01f * width);
            paint.setColor(fillColor);
            canvas.drawCircle(getCircleX(i), y, sizeRatios[i] * width, paint);
            if (style == 1) {
                paint.setColor(half_white);
                paint.setStrokeWidth(2);
                // Dark outlines hug the ring stroke 1 px outside and 1 px inside it.
                canvas.drawCircle(getCircleX(i), y, sizeRatios[i] * width + 0.01f * width / 2 + 1, paint);
                paint.setColor(half_white);
                paint.setStrokeWidth(2);
                canvas.drawCircle(getCircleX(i), y, sizeRatios[i] * width - 0.01f * width / 2 - 1, paint);
            }

        }

        // Style 1 keeps a white ring around the selection and fills only inside its inner edge;
        // the other style fills an accent disk out to the ring's outer edge.
        if (style == 1) {
            paint.setColor(white);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.01f * width);
            canvas.drawCircle(getCircleX(currentSelect), y, sizeRatios[currentSelect] * width, paint);
            paint.setColor(mainColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(0, 0, 0, 0);
            canvas.drawCircle(getCircleX(currentSelect), y, sizeRatios[currentSelect] * width - 0.01f * width / 2 - 1, paint);
        } else {
            paint.setColor(mainColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getCircleX(currentSelect), y, sizeRatios[currentSelect] * width + 0.01f * width / 2, paint);
        }

    }

    private float getCircleX(int i) {
        float mPadding = 0.12f * 0.5f;
        float width = getWidth();
        // Leaves 6% padding at each side and spaces the centres evenly, e.g. width 1000 gives 60,
        // 280, 500, 720, 940.
        return width * mPadding + (width - width * mPadding * 2) / (sizeRatios.length - 1) * i;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchTolerance = 50;
        // Touches more than 50 px above or below the centre line are ignored but still consumed,
        // so the gesture keeps arriving.
        if (Math.abs(event.getY() - getHeight() / 2) > touchTolerance) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // On release, the nearest centre within 50 px horizontally wins; the strict <
                // sends ties to the lower index, e.g. x=300 with width 1000 picks circle 1.
                int where = -1;
                float min = touchTolerance;
                for (int i = 0; i < sizeRatios.length; i++) {
                    float d = Math.abs(event.getX() - getCircleX(i));
                    if (d < min) {
                        where = i;
                        min = d;
                    }
                }
                if (where >= 0) {
                    this.currentSelect = where;
                    invalidate();
                    if (selectListener != null) {
                        selectListener.onSizeSelected(where);
                    }
                }
                return true;
        }
        return true;
    }

    public int getSizeCount() {
        return sizeRatios.length;
    }

    public interface SizeSelectListener {
        void onSizeSelected(int size);
    }
}
