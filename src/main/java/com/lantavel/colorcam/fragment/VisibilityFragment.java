/*
 * Tracks whether the fragment is truly visible, meaning resumed, with its own user-visible hint
 * set and every ancestor's hint set, and calls show or hide on each change. Hint changes are
 * posted through a handler; each cancels pending posts, so only the latest runs, and each is
 * pushed to nested VisibilityFragments at any depth. onResume and onPause are final, so subclasses
 * react by overriding show and hide, calling super to keep visible accurate.
 */
package com.lantavel.colorcam.fragment;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class VisibilityFragment extends Fragment {
    private Handler handler = new Handler();
    private boolean visible;

    @Override
    public final void onResume() {
        super.onResume();
        visible = getUserVisibleHint() && isParentVisible(this);
        if (visible) {
            show();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pending posted show or hide calls are dropped so none runs after pause.
        handler.removeCallbacksAndMessages(null);
        if (visible) {
            hide();
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isUserVisible) {
        super.setUserVisibleHint(isUserVisible);
        if (isAdded() && isParentVisible(this)) {
            handler.removeCallbacksAndMessages(null);
            if (isUserVisible) {
                handler.post(() -> onApply());
            } else {
                handler.post(() -> hideIfNeeded());
            }
            updateChildrenVisibility(this);
        }
    }

    private void updateVisibility() {
        if (isAdded()) {
            handler.removeCallbacksAndMessages(null);
            if (getUserVisibleHint() && isParentVisible(this)) {
                handler.post(() -> onApply());
            } else {
                handler.post(() -> hideIfNeeded());
            }
        }
    }

    private void onApply() {
        if (!visible) {
            show();
        }
    }

    private void hideIfNeeded() {
        if (visible) {
            hide();
        }
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    private boolean isParentVisible(Fragment baseFragment) {
        // True only if each fragment up the parent chain has its hint set; a top-level fragment
        // has no parent and counts as visible.
        return baseFragment.getParentFragment() == null || baseFragment.getParentFragment().getUserVisibleHint() && isParentVisible(baseFragment.getParentFragment());
    }

    private void updateChildrenVisibility(Fragment fragment) {
        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        if (childFragmentManager != null) {
            List<Fragment> childFragments = childFragmentManager.getFragments();
            // Recursion also continues below children that are not VisibilityFragments, so deeper
            // descendants are still updated.
            for (Fragment childFragment : childFragments) {
                if (childFragment instanceof VisibilityFragment) {
                    ((VisibilityFragment) childFragment).updateVisibility();
                }
                updateChildrenVisibility(childFragment);
            }
        }
    }
}
