/*
 * Abstract frame-layout base that is also an action listener; each subclass supplies its window
 * layout params, refresh logic and window type.
 */
package com.tormerio.feature.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements ActionListener {

    public BaseFrameLayout( Context context) {
        super(context);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Default is false; subclasses override it to report that their touches should be ignored.
     */
    public boolean shouldIgnoreTouch() {
        return false;
    }

    /**
     * Narrows the return type to window layout params.
     */
    @Override
    public abstract WindowManager.LayoutParams getLayoutParams();

    public abstract void refresh();

    protected abstract FloatWindowManager.Type getType();

}
