/*
 * Snaps a RecyclerView so that one child sits at the middle of the list. findSnapView picks the
 * child whose point 20% in from its start lies nearest the container center, and
 * calculateDistanceToFinalSnap gives the pixel offset that centers it. findTargetSnapPosition
 * turns a fling's velocity into a jump of whole items from the current snap view. When both axes
 * can scroll, the vertical axis decides. OrientationHelpers are created lazily and reused across
 * calls.
 */
package com.lantavel.colorcam.home;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.SnapHelper;
import android.view.View;

public class CenterSnapHelper extends SnapHelper {

    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Each entry is filled only when its condition holds and is 0 otherwise. out[0] depends on
        // canScrollHorizontally(), out[1] on canScrollVertically().
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }

        return out;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // -1 means no position, so SnapHelper runs no targeted fling; every early return below
        // uses it when a step cannot be computed.
        int targetPos = -1;
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return targetPos;
        }

        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return targetPos;
        }

        final View currentCenterView = findSnapView(layoutManager);
        if (currentCenterView == null) {
            return targetPos;
        }

        int currentPos = layoutManager.getPosition(currentCenterView);
        if (currentPos == -1) {
            return targetPos;
        }

        // The vector toward the last item gives the layout direction; a negative component means
        // positions grow toward smaller coordinates, as in a reversed layout, so the jump sign is
        // flipped below.
        PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager).computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) {
            // cannot get a vector for the given position.
            return targetPos;
        }

        int hDeltaJump;
        int vDeltaJump;
        if (layoutManager.canScrollHorizontally()) {
            // Passing 0 for the other velocity keeps the estimate to this one axis.
            hDeltaJump = calcScrollDistance(layoutManager, getHorizontalHelper(layoutManager),
                    velocityX, 0);
            if (vectorForEnd.x < 0) {
                hDeltaJump = -hDeltaJump;
            }
        } else {
            hDeltaJump = 0;
        }
        if (layoutManager.canScrollVertically()) {
            vDeltaJump = calcScrollDistance(layoutManager, getVerticalHelper(layoutManager),
                    0, velocityY);
            if (vectorForEnd.y < 0) {
                vDeltaJump = -vDeltaJump;
            }
        } else {
            vDeltaJump = 0;
        }

        // Only one axis counts: vDeltaJump whenever canScrollVertically() is true, otherwise hDeltaJump.
        int deltaJump = layoutManager.canScrollVertically() ? vDeltaJump : hDeltaJump;
        if (deltaJump == 0) {
            return targetPos;
        }

        // Example: current position 10 with a jump of 5 targets 15; with 12 items that is clamped
        // to 11, and a jump of -14 clamps to 0.
        targetPos = currentPos + deltaJump;
        if (targetPos < 0) {
            targetPos = 0;
        }
        if (targetPos >= itemCount) {
            targetPos = itemCount - 1;
        }
        return targetPos;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }

        return null;
    }

    private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        // Example: a child starting at 300 with width 100 has center 350; with clipToPadding,
        // start padding 20 and total space 400 give container center 220, so 130 is returned and
        // the list scrolls 130 px forward.
        final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;
        // With clipToPadding the center is taken inside the padding; otherwise it is half of the
        // full size along the axis.
        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        return childCenter - containerCenter;
    }

    private int calcScrollDistance(RecyclerView.LayoutManager layoutManager, OrientationHelper helper,
                    int velocityX, int velocityY) {
        // SnapHelper's calculateScrollDistance estimates how far the fling would travel in pixels
        // on each axis.
        final int[] distances = calculateScrollDistance(velocityX, velocityY);
        float distancePerChild = computeDistancePerChild(layoutManager, helper);
        if (distancePerChild <= 0) {
            return 0;
        }
        // The component with the larger magnitude is kept, which is the active axis because the
        // caller zeroes the other velocity. Example: 1500 px with 300 px per child rounds to a
        // jump of 5 items.
        float distance = Math.abs(distances[0]) > Math.abs(distances[1]) ? distances[0] : distances[1];
        return Math.round(distance / distancePerChild);
    }

    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        final int center;
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            center = helper.getEnd() / 2;
        }
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            // Measures a point 20% into the child rather than its midpoint: a child starting at
            // 100 with width 200 is measured at 140.
            int childCenter = (int) (helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) * 0.2f));
            int absDistance = Math.abs(childCenter - center);

            /** if child center is closer than previous closest, set it as closest  **/
            if (absDistance < absClosest) {
                // Because the comparison is strict, a tie keeps the child that came earlier in
                // layout order.
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    private float computeDistancePerChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        // Estimates the extent of one item from the attached children with the smallest and
        // largest adapter positions, skipping children whose position is -1.
        View minPosView = null;
        View maxPosView = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return 1f;
        }

        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int pos = layoutManager.getPosition(child);
            if (pos == -1) {
                continue;
            }
            if (pos < minPos) {
                minPos = pos;
                minPosView = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                maxPosView = child;
            }
        }
        if (minPosView == null || maxPosView == null) {
            return 1f;
        }
        int start = Math.min(helper.getDecoratedStart(minPosView), helper.getDecoratedStart(maxPosView));
        int end = Math.max(helper.getDecoratedEnd(minPosView), helper.getDecoratedEnd(maxPosView));
        int distance = end - start;
        // Example: positions 3 to 7 spanning pixels 0 to 1000 give 1000 / 5 = 200 px per item; a
        // zero span falls back to 1 so the caller never divides by zero.
        float distancePerView = distance == 0 ? 1f : (distance * 1f) / ((maxPos - minPos) + 1);
        return distancePerView;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // Created on first use and cached; later calls reuse it, whatever layout manager they
        // pass.
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
