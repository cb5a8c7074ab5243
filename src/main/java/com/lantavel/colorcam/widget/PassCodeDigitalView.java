/*
 * Draws a row of four rings and fills as many of them, from the left, as the text has characters.
 * Only the length of the text is used. setText stores the string, with null turned into empty, and
 * asks for a redraw. onMeasure asks for 32 dp per place by 32 dp high, and onDraw splits whatever
 * width the view gets into four equal cells.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of passcode places: one ring per digit, filled for each digit entered so far. The digits
 * themselves are never drawn.
 */
public class PassCodeDigitalView extends View {
    private static final int DIGIT_COUNT = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public PassCodeDigitalView(Context context) {
        super(context);
    }

    public PassCodeDigitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassCodeDigitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getDigitCount() {
        return DIGIT_COUNT;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The preferred size is four places of 32 dp each; resolveSize lets an exact or smaller
        // size from the parent win.
        int width = resolveSize((int) (DIGIT_COUNT * 32 * density), widthMeasureSpec);
        int height = resolveSize((int) (32 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DIGIT_COUNT;
        // The radius is a quarter of the smaller of cell width and view height, so rings fit a
        // wide or a tall box; e.g. a 256×64 px view gives 64 px cells, a 16 px radius and a 4 px
        // stroke.
        float radius = Math.min(cell, getHeight()) / 4;
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(radius / 4);
        for (int i = 0; i < DIGIT_COUNT; i++) {
            // Text longer than four characters still fills only the four rings; places past the
            // text length stay as outlines.
            paint.setStyle(i < text.length() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, radius, paint);
        }
    }
}
