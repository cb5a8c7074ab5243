/*
 * Lets the user resize a vertical band (the adjustArea label) by dragging handles at the top or
 * bottom of its control area, and reports the band's offset and height when the finger lifts.
 * ACTION_DOWN picks a handle and stores the band's opposite edge as a fixed anchor. Each
 * ACTION_MOVE passes the finger and that anchor to layoutControlArea, which turns them into
 * margins on the control area. The band is clamped between edgeTop and edgeBottom, so these must
 * be set before the first layout pass; with edgeBottom still 0, the bottom is clamped to 0.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavel.colorcam.R;

public class VerticalAreaAdjustView extends RelativeLayout {
    /**
     * Limits in this view's coordinates for the band's top and bottom; both start at 0.
     */
    private int edgeTop, edgeBottom;
    /**
     * touchAnchor is the y of the band edge opposite the grabbed handle, fixed during a drag;
     * textHeight is one line of label text and stays 0 until setAdjustAreaText.
     */
    private float touchAnchor, textHeight;

    private View adjustControlArea;
    private TextView adjustArea;
    private RelativeLayout topControl, bottomControl;
    private ImageView topButton, bottomButton;
    private boolean touching = false;
    /**
     * Height in pixels of each handle's hit zone: 30dp converted with the display density.
     */
    private float touchThreshold;

    private OnAdjustListener adjustListener;

    public interface OnAdjustListener {
        void onAdjust(int position, int size);
    }

    public VerticalAreaAdjustView(Context context) {
        super(context);
        touchThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vertical_area_adjust_view, this, true);
        adjustArea = (TextView) findViewById(R.id.adjust_area);
        adjustControlArea = findViewById(R.id.adjust_control_area);
        topControl = (RelativeLayout) adjustControlArea.findViewById(R.id.top_control);
        bottomControl = (RelativeLayout) adjustControlArea.findViewById(R.id.bottom_control);
        topButton = (ImageView) topControl.findViewById(R.id.top_button);
        bottomButton = (ImageView) bottomControl.findViewById(R.id.bottom_button);

        // Runs once after the first layout, when getHeight() is known: it places the band from
        // half to two thirds of the view's height, then unregisters so later layouts keep the
        // user's band.
        adjustControlArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutControlArea(getHeight() / 2, getHeight() * 2 / 3);
                adjustControlArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setAdjustAreaText(String text) {
        adjustArea.setText(text);
        TextPaint textPaint = adjustArea.getPaint();
        // Line height from the font metrics; updateAreaVisibility hides the label unless the band
        // is taller than this.
        textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // 获取相对于父容器的触摸点y坐标
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Top handle: y lies within touchThreshold pixels below the control area's top. It
                // is tested first, so where the two zones overlap the top handle wins.
                if (y - adjustControlArea.getTop() <= touchThreshold && y >= adjustControlArea.getTop()) {
                    touching = true;
                    // Grabbing the top handle pins the band's bottom edge, converted from
                    // control-area to view coordinates.
                    touchAnchor = adjustControlArea.getTop() + adjustArea.getBottom();
                    updateAreaVisibility();
                    updateButtons(y);
                } else if (adjustControlArea.getBottom() - y <= touchThreshold && y <= adjustControlArea.getBottom()) {
                    touching = true;
                    // Grabbing the bottom handle pins the band's top edge instead.
                    touchAnchor = adjustControlArea.getTop() + adjustArea.getTop();
                    updateAreaVisibility();
                    updateButtons(y);
                } else return false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                updateAreaVisibility();
                resetButtons();
                // The listener hears only the end of a drag, not each move.
                notifyAdjust();
                break;
            case MotionEvent.ACTION_MOVE:
                updateButtons(y);
                touching = true;
                updateAreaVisibility();
                // layoutControlArea sorts the two values, so dragging past the anchor makes the
                // pinned edge the other end of the band.
                layoutControlArea(y, touchAnchor);
                break;
        }
        return true;
    }

    private void updateAreaVisibility() {
        // The int cast truncates the text height, so the band must be strictly taller than that
        // whole number of pixels, and only during a drag.
        adjustArea.setVisibility(adjustArea.getHeight() > (int) textHeight && touching ? VISIBLE : INVISIBLE);
    }

    private void layoutControlArea(float y1, float y2) {
        float top, bottom;
        if (y1 > y2) {
            top = y2;
            bottom = y1;
        } else {
            top = y1;
            bottom = y2;
        }

        if (top < getEdgeTop()) top = getEdgeTop();
        if (bottom > getEdgeBottom()) bottom = getEdgeBottom();

        // Margins apply to the control area, so the band's inset inside it is removed. Example:
        // view height 1000, band at 40..260 in a control area 300 tall, top 200, bottom 600 gives
        // topMargin 160 and bottomMargin 1000-600-40 = 360, placing the band at 200..600.
        float top_position = top - adjustArea.getTop();
        float bottom_position =
                getHeight()
                        - bottom
                        - (adjustControlArea.getHeight() - adjustArea.getBottom());

        LayoutParams layoutParams = (LayoutParams) adjustControlArea.getLayoutParams();
        layoutParams.setMargins(0, (int) top_position, 0, (int) bottom_position);
        adjustControlArea.requestLayout();
    }

    /**
     * Both margins drop by half the offset, so the control area gains offset pixels of height,
     * split above and below. The float result is truncated when stored: offset 3 turns topMargin
     * 100 into 98.
     */
    public void shiftArea(float offset) {
        LayoutParams layoutParams = (LayoutParams) adjustControlArea.getLayoutParams();
        layoutParams.topMargin -= offset / 2;
        layoutParams.bottomMargin -= offset / 2;
        adjustControlArea.requestLayout();
    }

    private void updateButtons(float touchY) {
        // Same hit test as ACTION_DOWN, rerun against the current bounds; outside both zones the
        // icons stay as they are.
        if (touchY - adjustControlArea.getTop() <= touchThreshold && touchY >= adjustControlArea.getTop()) {
            topButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.talle_adjust));
            bottomButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.taller_default));
        } else if (adjustControlArea.getBottom() - touchY <= touchThreshold && touchY <= adjustControlArea.getBottom()) {
            bottomButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.talle_adjust));
            topButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.taller_default));
        }
    }

    private void resetButtons() {
        bottomButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.taller_default));
        topButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.taller_default));
    }

    /**
     * 获取调节区域的大小
     *
     * @return 高度
     */
    public int getAreaSize() {
        return adjustArea.getHeight();
    }

    /**
     * 获取调节区域的位置
     *
     * @return 离上边缘的距离
     */
    public int getAreaPosition() {
        // Band top in view coordinates from the last completed layout, measured from edgeTop.
        return adjustControlArea.getTop() + adjustArea.getTop() - getEdgeTop();
    }

    /**
     * 设置调节区域的边界
     *
     * @param edgeTop 进在RelativeLayout中生效
     */
    public void setEdgeTop(int edgeTop) {
        this.edgeTop = edgeTop;
    }

    /**
     * 获取调节区域边界
     *
     * @return 边界值
     */
    public int getEdgeTop() {
        return edgeTop;
    }

    /**
     * 调整调节区域的顶部边界
     *
     * @param offset 偏移量
     */
    public void adjustEdgeTop(int offset) {
        // Only the stored limit moves; the band is rechecked against it on the next drag.
        edgeTop += offset;
    }

    /**
     * 设置调节区域的边界
     *
     * @param edgeBottom 进在RelativeLayout中生效
     */
    public void setEdgeBottom(int edgeBottom) {
        this.edgeBottom = edgeBottom;
    }

    /**
     * 获取调节区域边界
     *
     * @return 边界值
     */
    public int getEdgeBottom() {
        return edgeBottom;
    }

    /**
     * 调整调节区域的底部边界
     *
     * @param offset 偏移量
     */
    public void adjustEdgeBottom(int offset) {
        edgeBottom += offset;
    }

    private void notifyAdjust() {
        if (adjustListener != null) {
            adjustListener.onAdjust(getAreaPosition(), getAreaSize());
        }
    }

    public void setOnAdjustListener(OnAdjustListener onAdjustListener) {
        this.adjustListener = onAdjustListener;
    }
}
