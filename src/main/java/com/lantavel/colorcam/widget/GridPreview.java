/*
 * Transparent overlay that, when the grid is on, draws the two vertical and two horizontal lines
 * splitting its area into thirds. setGridOn does not invalidate, so the grid only changes on the
 * next redraw.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GridPreview extends View {

    private int viewWidth;
    private int viewHeight;

    private Paint gridPaint;
    private boolean gridOn = false;

    public GridPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        gridPaint = new Paint();
        // 1 dp, converted with the system display metrics instead of this view's context.
        gridPaint.setStrokeWidth(dpToPx(1));
        gridPaint.setStyle(Paint.Style.STROKE);
        // White at alpha 58 of 255, so the lines stay faint over the preview.
        gridPaint.setColor(Color.argb(58, 255, 255, 255));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the sizes from the measure specs, not the final measured size; onDraw places the
        // lines from these.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer division is done before multiplying, so a width of 1000 gives vertical lines at
        // x = 333 and 666.
        if(gridOn) {
            //draw two vertical lines
            canvas.drawLine(viewWidth / 3 * 2, 0, viewWidth / 3 * 2, viewHeight, gridPaint);
            canvas.drawLine(viewWidth / 3, 0, viewWidth / 3, viewHeight, gridPaint);
            //draw two horizontal lines
            canvas.drawLine(0, viewHeight / 3 * 2, viewWidth, viewHeight / 3 * 2, gridPaint);
            canvas.drawLine(0, viewHeight / 3, viewWidth, viewHeight / 3, gridPaint);
        }
    }

    public static float dpToPx(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public void setGridOn(boolean on) {
        this.gridOn = on;
    }

    public boolean getGridOn() {
        return gridOn;
    }
}
