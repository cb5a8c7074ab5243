/*
 * Shows an image button that switches between an "on" and an "off" drawable and can paint a small
 * filled dot near its top-right corner. isOnImageShown records which image was last applied, and
 * the show methods act only when that state changes. An id of -1 means there is no drawable, so
 * the current image stays. Only the attribute constructor reads ids and starts on the on image;
 * the single-argument constructor leaves both ids 0 and the flag false.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.lantavel.colorcam.R;

public class CameraImageButton extends AppCompatImageButton {

    public CameraImageButton(Context context) {
        super(context);
        newMarkPaint = new Paint();
        newMarkPaint.setAntiAlias(true);
        newMarkPaint.setColor(getResources().getColor(R.color.new_mark_color));
        newMarkPaint.setStyle(Paint.Style.FILL);
    }

    private int onImageResId;
    private int offImageResId;
    private boolean isOnImageShown = false;

    public CameraImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraImageButton, defStyle, 0);
        // Styleable index 0 is the on drawable and index 1 is the off drawable. Each falls back to
        // -1 when the attribute is absent.
        onImageResId = typedArray.getResourceId(0, -1);
        offImageResId = typedArray.getResourceId(1, -1);
        typedArray.recycle();

        newMarkPaint = new Paint();
        newMarkPaint.setAntiAlias(true);
        newMarkPaint.setColor(getResources().getColor(R.color.new_mark_color));
        newMarkPaint.setStyle(Paint.Style.FILL);
        // The flag starts false, so this call sets it true and applies the on image, if one was
        // given.
        showOnImage();
    }

    public void setImageResIds(int onImageResId, int offImageResId) {
        // Identical ids return early, so the image is not re-applied.
        if (this.onImageResId == onImageResId && this.offImageResId == offImageResId) {
            return;
        }
        this.onImageResId = onImageResId;
        this.offImageResId = offImageResId;
        toggleImage();
    }

    // flips the flag first so the matching show method re-applies the current state with the new ids
    private void toggleImage() {
        if (isOnImageShown) {
            isOnImageShown = false;
            showOnImage();
        }else {
            isOnImageShown = true;
            showOffImage();
        }
    }

    public void showOnImage() {
        // The guard makes repeated calls no-ops, so new ids take effect only through toggleImage.
        if (!isOnImageShown) {
            isOnImageShown = true;
            if (onImageResId != -1) {
                setImageResource(onImageResId);
            }
        }
    }

    public void showOffImage() {
        if (isOnImageShown) {
            isOnImageShown = false;
            // With -1 the flag still changes but the drawable does not, so a later showOnImage
            // works as expected.
            if (offImageResId != -1) {
                setImageResource(offImageResId);
            }
        }
    }

    private boolean showNewMark = false;

    public void setShowNewMark(boolean showNewMark) {
        // Redraws only on an actual change, so repeated calls cost nothing.
        if (this.showNewMark != showNewMark) {
            this.showNewMark = showNewMark;
            invalidate();
        }
    }

    public boolean isNewMarkShown() {
        return showNewMark;
    }

    private Paint newMarkPaint;

    private int newMarkRightMargin;
    private int newMarkTopMargin;

    public void setNewMarkRightMargin(int margin) {
        newMarkRightMargin = margin;
        invalidate();
    }

    public void setNewMarkTopMargin(int margin) {
        newMarkTopMargin = margin;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // A zero size means the view has not been laid out yet, so no dot is drawn.
        if (showNewMark && width > 0 && height > 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // The dot has a 2.5dp radius, and its edges sit the given dp margins from the right
            // and top edges. For example, at density 2 with a width of 100 and both margins 10,
            // the centre is at (75, 25) and the radius is 5, so the right edge is at 80 and the
            // top edge at 20.
            float circleCx = width - newMarkRightMargin * density - density * 2.5f;
            float circleCy = newMarkTopMargin * density + density * 2.5f;
            canvas.drawCircle(circleCx, circleCy, density * 2.5f, newMarkPaint);
        }

    }
}
