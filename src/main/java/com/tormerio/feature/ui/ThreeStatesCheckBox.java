/*
 * Custom view drawing one of three vector-drawn bitmaps for states 0, 1 and 2, which the bitmap
 * resources mark as unchecked, partially checked and checked. The bitmaps are rebuilt from vector
 * drawables at the view's size whenever the size changes, and onDraw blits the one matching the
 * current state. A click moves the state to checked, or back to unchecked if already checked, then
 * redraws and notifies an optional listener.
 */
package com.tormerio.feature.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.keyboardutils.R;

public class ThreeStatesCheckBox extends View {

    private Bitmap uncheckedBitmap;
    private Bitmap partialBitmap;
    private Bitmap checkedBitmap;
    private Paint paint;
    /**
     * 0 is unchecked, 1 partial and 2 checked, as used by onDraw and the click toggle.
     */
    private int checkedState = 0;
    private OnCheckBoxClickListener listener;

    public ThreeStatesCheckBox(Context context, AttributeSet attr) {
        super(context, attr);
        paint = new Paint();
        paint.setAntiAlias(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking only alternates between 0 and 2; the partial state 1 can be set only
                // through setCheckedState, and a click from it goes to checked.
                if (checkedState == 2) {
                    checkedState = 0;
                } else {
                    checkedState = 2;
                }
                invalidate();
                if (listener != null) {
                    listener.onClick(ThreeStatesCheckBox.this, checkedState);
                }
            }
        });
    }

    public void setCheckedState(int state) {
        // Any int is accepted; values other than 0, 1 and 2 are drawn as unchecked.
        checkedState = state;
        invalidate();
    }

    public int getCheckedState() {
        return checkedState;
    }

    public void setOnCheckBoxClickListener(OnCheckBoxClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Rasterising once per size change keeps onDraw to a bitmap copy instead of rendering
        // vectors on each frame.
        uncheckedBitmap = loadScaledBitmap(R.drawable.clean_checkbox_unchecked_svg, width, height);
        partialBitmap = loadScaledBitmap(R.drawable.clean_part_checked_svg, width, height);
        checkedBitmap = loadScaledBitmap(R.drawable.clean_checkbox_checked_svg, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (checkedState) {
            case 0:
                canvas.drawBitmap(uncheckedBitmap, 0, 0, paint);
                break;
            case 1:
                canvas.drawBitmap(partialBitmap, 0, 0, paint);
                break;
            case 2:
                canvas.drawBitmap(checkedBitmap, 0, 0 , paint);
                break;
            default:
                canvas.drawBitmap(uncheckedBitmap, 0, 0, paint);
        }
    }

    private Bitmap loadScaledBitmap(int drawableId, int width, int height) {
        VectorDrawableCompat ic = VectorDrawableCompat.create(getResources(), drawableId, null);
        Bitmap bm =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // Insets the icon to the central part of the bitmap: for a 100-pixel width the left edge
        // is 100 * 0.39999998 / 2 cast to 19 and the right edge is 100 * 1.6 / 2 = 80, leaving a
        // margin of about a fifth on each side.
        ic.setBounds(( int ) ( width * 0.39999998f / 2.0f), ( int ) ( height * 0.39999998f / 2.0f), ( int ) ( width * 1.6f / 2.0f), ( int ) ( height * 1.6f / 2.0f) );
        ic.draw(canvas);
        return bm;
    }

    public interface OnCheckBoxClickListener {
        public void onClick(ThreeStatesCheckBox checkBox, int checkedState);
    }
}
