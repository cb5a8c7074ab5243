/*
 * The menu type is a free string kept for the caller. showNewMark and hideNewMark toggle a flag,
 * and onDraw paints a dot from the new_mark_color resource over the entry while that flag is set.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lantavel.colorcam.R;

/**
 * One entry of the editor's bottom menu bar (icon above its label, from the layout), with a menu
 * type and a red "new" dot.
 */
public class EditMenuBaseView extends AppCompatTextView {

    private String menuType;
    private boolean newMarkShown;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditMenuBaseView(Context context) {
        this(context, null);
    }

    public EditMenuBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(getResources().getColor(R.color.new_mark_color));
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getMenuType() {
        return menuType;
    }

    public void showNewMark() {
        newMarkShown = true;
        invalidate();
    }

    public void hideNewMark() {
        newMarkShown = false;
        invalidate();
    }

    public boolean isNewMarkShown() {
        return newMarkShown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot is drawn after the text and icon so it sits on top of them. With density 2 its
        // radius is 6px, its centre is 18px from the top, and it sits at 70% of the width.
        if (newMarkShown) {
            float radius = 3 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() * 0.7f, radius * 3, radius, markPaint);
        }
    }
}
