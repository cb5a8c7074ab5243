/*
 * Snaps a scrolling list so that one item's leading edge lines up with the list's padded start.
 * findSnapView chooses the target: it keeps the first visible item when at least 90% of it shows,
 * otherwise it takes the item one row further on. When the list is scrolled to its end it returns
 * null, so no snap happens. calculateDistanceToFinalSnap turns the chosen view into a scroll
 * offset on each scrollable axis. Orientation helpers are created on first use and then reused.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

public class HomeSnapHelper extends LinearSnapHelper {

    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // out[0] holds the horizontal distance and out[1] the vertical one; an axis the layout
        // manager cannot scroll gets 0, so the snap never moves along it.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }


    /**
     * Measures from the child's decorated start to the container's start after padding, e.g. a
     * start of 130 with 16 padding gives 114. Scrolling that far puts the item flush with the
     * leading edge; the result is negative when the item is partly scrolled off.
     */
    private int distanceToCenter(View targetView, OrientationHelper helper) {
        final int childCenter = helper.getDecoratedStart(targetView);
        final int containerCenter = helper.getStartAfterPadding();
        return childCenter - containerCenter;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // GridLayoutManager extends LinearLayoutManager, so grids also take this path; other
        // layout managers fall back to LinearSnapHelper's behaviour.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return findCenterView(layoutManager, getVerticalHelper(layoutManager));
            }
        }
        return super.findSnapView(layoutManager);
    }

    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        // A grid row holds spanCount items, so stepping span positions reaches the first item of
        // the next row; a plain list steps by one.
        int span = 1;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            span = gridLayoutManager.getSpanCount();
        }
        View closestView = null;
        if (layoutManager instanceof LinearLayoutManager) {
            int firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            // True when the last item is fully visible; no snap view is then chosen and null is
            // returned, so the list rests at its end.
            boolean reachEnd = (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1);

            if (firstPosition != RecyclerView.NO_POSITION && !reachEnd) {
                // Worked case for an item 200 px tall: a decorated end of 185 passes 180 and the
                // item is kept, while an end of 150 moves the snap to the next row.
                View view = layoutManager.findViewByPosition(firstPosition);
                // Keep the first item when at least 90% of it is shown, otherwise move on to the next row
                if (helper.getDecoratedEnd(view) >= helper.getDecoratedMeasurement(view) * .9 && helper.getDecoratedEnd(view) > 0) {
                    closestView = view;
                } else {
                    // If the last fully visible position is already the start of the final row
                    // (itemCount - span), there is no row to advance to. For example, with 10
                    // items in 2 columns and position 8 fully visible, null is returned.
                    if (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - span) {
                        return null;
                    } else {
                        closestView = layoutManager.findViewByPosition(firstPosition + span);
                    }
                }
            }
        } else {
            return super.findSnapView(layoutManager);
        }

        return closestView;
    }


    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // Created for the first layout manager passed in and reused on later calls, even if a
        // different manager is passed.
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }
}
