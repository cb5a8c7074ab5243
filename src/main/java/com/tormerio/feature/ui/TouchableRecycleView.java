/*
 * RecyclerView whose touch handling can be switched off; while untouchable it consumes every event
 * without scrolling or passing touches to its children.
 */
package com.tormerio.feature.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchableRecycleView extends RecyclerView {

    private boolean touchable = true;

    public TouchableRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When untouchable this returns true without calling super, so the event is consumed but
        // no scrolling happens.
        return !touchable || super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true here intercepts every gesture, so child items never receive touches while
        // untouchable.
        return !touchable || super.onInterceptTouchEvent(e);
    }
}
