package com.lantavel.colorcam.adapter;

import android.view.View;

/**
 * Works out the width of one menu item from the width of the list: either so that a given
 * number of items (e.g. 5.5, the half item hinting at more) is visible, or so that a given
 * number of items fills the list exactly.
 */
public class MenuItemSizer {

    private final float visibleCount;

    public MenuItemSizer(float visibleCount) {
        this.visibleCount = visibleCount;
    }

    /** count items share the width (fill true), or count items are visible at once. */
    public MenuItemSizer(int count, boolean fill) {
        this.visibleCount = fill ? Math.max(count, 1) : count + 0.5f;
    }

    public int getItemWidth(View parent) {
        int width = parent.getWidth();
        if (width <= 0) {
            width = parent.getResources().getDisplayMetrics().widthPixels;
        }
        return (int) (width / visibleCount);
    }
}
