/*
 * Text view that draws the same corner dot as NewMarkImageView, read from the NewMarkTextView
 * styleable. Here the sizes are stored in dp by dividing by density and turned back into pixels
 * when drawing. For the same attributes, the dot therefore lands where the image variant puts it.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lantavel.colorcam.R;

public class NewMarkTextView extends AppCompatTextView {
    private Paint markPaint;

    private float markRadius = 2.5f;
    private boolean showNewMark = false;

    private float offsetX;
    private float offsetY;

    public NewMarkTextView(Context context) {
        this(context, null);
    }

    public NewMarkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewMarkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read by raw index, so positions 0 to 4 must match the order in the NewMarkTextView
        // styleable array.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NewMarkTextView);
        int markColor = Color.RED;
        float density = context.getResources().getDisplayMetrics().density;
        try {
            // Stored in dp: at density 3, an absent attribute gives 12 px, which becomes 4 here
            // and is drawn as 12 px again.
            offsetX = ta.getDimension(2, 4 * density) / density;
            offsetY = ta.getDimension(4, 4 * density) / density;
            showNewMark = ta.getBoolean(3, false);
            markRadius = ta.getDimension(1, 2.5f * density) / density;
            markColor = ta.getColor(0, Color.RED);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            ta.recycle();
        }
        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setColor(markColor);
        markPaint.setStyle(Paint.Style.FILL);
    }

    public void setShowNewMark(boolean showNewMark) {
        this.showNewMark = showNewMark;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int measuredWidth = getWidth();
        if (showNewMark) {
            // Density is read on every draw to turn the stored dp values back into pixels; offsets
            // 4 and radius 2.5 at density 2 center the dot at (width - 13, 13).
            float density = getContext().getResources().getDisplayMetrics().density;
            canvas.drawCircle(measuredWidth - offsetX * density - markRadius * density, offsetY * density
                    + markRadius * density, markRadius * density, markPaint);
        }
    }
}
