/*
 * Clips all child drawing to a rounded rectangle that covers the whole canvas, with the corner
 * radius taken from the layout's styled attributes.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lantavel.colorcam.R;

public class RoundedCornerLayout extends FrameLayout{
    private float radius;


    public RoundedCornerLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RoundedCornerLayout,
                0, 0
        );
        try {
            // Reads the first attribute of the RoundedCornerLayout styleable as a pixel size and
            // falls back to 3 px when it is not set; recycle in finally returns the TypedArray
            // even if reading throws.
            radius = attributes.getDimensionPixelSize(0, 3);
        } finally {
            attributes.recycle();
        }

        // The view draws through a software layer, so the path clip in dispatchDraw is applied by
        // the software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving first and restoring to this count afterwards keeps the clip from affecting
        // anything drawn after the children.
        int count = canvas.save();
        Path path = new Path();
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.REPLACE);

        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
