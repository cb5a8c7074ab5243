package com.welrovan.locker;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.LockScreenController;
import com.welrovan.LockScreenPanel;
import com.welrovan.locker.slide.SlideListener;

/**
 * The lock-screen panel: a pager whose page 1 is the locker main frame and page 0 a blank page.
 * Sliding the frame up (SlideTouchListener) or paging to page 0 unlocks: the controller removes
 * the lock screen.
 */
public class LockerPanel extends LockScreenPanel implements SlideListener {

    private final LockScreenController controller;

    private ViewPager pager;
    private LockerPagerAdapter adapter;
    private float peekOffset;

    public LockerPanel(LockScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void bind(ViewGroup container, Bundle savedInstanceState) {
        super.bind(container, savedInstanceState);
        pager = new ViewPager(getContext());
        adapter = new LockerPagerAdapter(getContext(), this, this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(1, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    controller.dismiss();
                }
            }
        });
        container.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Leaves the lock screen, as a finished slide does. */
    public void unlock() {
        pager.setCurrentItem(0, false);
    }

    private View frame() {
        return adapter.mainFrame;
    }

    @Override
    public void setTargetPosition(int targetPosition) {
        frame().animate().cancel();
    }

    @Override
    public void setPeekOffset(float offset) {
        peekOffset = offset;
        frame().setTranslationY(offset);
    }

    @Override
    public void dragBy(int deltaY) {
        frame().setTranslationY(Math.min(0, peekOffset + deltaY));
    }

    /** The slide went far or fast enough: the frame leaves upwards, then the pager goes to page 0. */
    @Override
    public void animateTo(int duration, final int targetPosition) {
        frame().animate().translationY(-frame().getHeight()).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(targetPosition, false);
            }
        });
    }

    /** A slide past the threshold that did not unlock: the frame slides back down. */
    @Override
    public void slideOut(int duration) {
        frame().animate().translationY(0).setDuration(duration);
    }

    @Override
    public void snapBack() {
        frame().setTranslationY(0);
    }

    @Override
    public void onTouchEnd() {
        peekOffset = 0;
    }
}
