package com.welrovan.chargingscreen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a view inside a container at a given origin and hides it again; a subclass animates the
 * two steps. attachTo(anchor, x, y) places the view at (x, y) of the container and shows it.
 */
public abstract class ViewAnimatorBase {

    protected final Context context;
    protected final ViewGroup container;
    protected View animatedView;
    protected View anchorView;

    public ViewAnimatorBase(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    /** The view to show and hide. */
    public void setupAnimators(View animatedView) {
        this.animatedView = animatedView;
    }

    public void attachTo(View anchor, int x, int y) {
        setOrigin(x, y);
        startShow();
    }

    protected void setOrigin(int x, int y) {
        animatedView.setX(x);
        animatedView.setY(y);
    }

    /** Puts the view into the container, visible. */
    protected void startShow() {
        if (animatedView.getParent() == null) {
            container.addView(animatedView);
        }
        animatedView.setVisibility(View.VISIBLE);
    }

    /** Takes the view out of the container. */
    public void hide() {
        container.removeView(animatedView);
    }

    /** Whether no show or hide animation is running. */
    protected abstract boolean isIdle();
}
