/*
 * Wraps the support ViewPager's touch interception and touch handling in try/catch. When either
 * throws, the context, the parent and the event are recorded as Crashlytics strings, the exception
 * is logged, and false is returned instead of letting the exception propagate.
 */
package com.tormerio.keyboardutils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;

public class ViewPager extends android.support.v4.view.ViewPager {
    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            Crashlytics.setString("context", getContext().toString());
            Crashlytics.setString("parent", getParent().toString());
            Crashlytics.setString("event", event.toString());
            Crashlytics.logException(e);
        }
        // Returning false here means the pager does not take the gesture, so it goes on to the
        // children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            Crashlytics.setString("context", getContext().toString());
            Crashlytics.setString("parent", getParent().toString());
            Crashlytics.setString("event", event.toString());
            Crashlytics.logException(e);
        }
        // False reports the event as not consumed; after a refused down event the view receives no
        // more events of that gesture.
        return false;
    }
}
