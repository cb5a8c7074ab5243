/*
 * Base FrameLayout for alert overlays; subclasses react to each listed Action and decide for
 * themselves when an ad may load.
 */
package com.bravoria.call.views;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAlertView extends FrameLayout {

    public enum Action {
        BACK,
        HOME,
        RECENTS,
        CLOSE,
        CALL_BACK,
        MESSAGE,
        CLICK_AD,
        TOUCH_OUTSIDE,
        ACTIVITY_DESTROY,
    }

    public BaseAlertView(Context context) {
        super(context);
    }

    public abstract void onAction(Action action);

    public abstract void loadAdIfAllowed();
}
