/*
 * Supplies a two-page ViewPager for the lock screen. Page 0 is an empty View and page 1 is the
 * inflated LockerMainFrame, which is given the context and the swipe callback passed to the
 * constructor. Each page view is created on its first instantiateItem call and cached in a field,
 * so later calls re-add the same instances. getItemPosition maps those cached instances back to
 * their fixed positions.
 */
package com.quatatro.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatatro.lockscreen.swipe.SwipeCallback;
import com.tormerio.keyboardutils.R;

/**
 * 锁屏ViewPager的 adapter
 */
class LockerPagerAdapter extends PagerAdapter {

    private Context context;
    private View blankView;
    /**
     * Package-visible so other classes in this package can reach the main frame; it stays null
     * until page 1 is first instantiated.
     */
    LockerMainFrame mainFrame;

    private SwipeCallback slidingUpListener;

    public LockerPagerAdapter(Context context, SwipeCallback slidingUpListener) {
        this.context = context;
        this.slidingUpListener = slidingUpListener;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // Only positions 0 and 1 produce a view; any other position returns null.
        if (position == 0) {
            if (blankView == null) {
                createBlankView();
            }
            container.addView(blankView);
            view = blankView;
        } else if (1 == position) {
            if (mainFrame == null) {
                createMainFrame();
            }
            container.addView(mainFrame);
            view = mainFrame;
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public int getItemPosition(Object object) {
        // Any object other than the two cached views gets -1, which equals
        // PagerAdapter.POSITION_UNCHANGED.
        return mainFrame == object ? 1 : (blankView == object ? 0 : -1);
    }

    @SuppressLint("InflateParams")
    private void createBlankView() {
        blankView = new View(context);
    }

    @SuppressLint("InflateParams")
    private void createMainFrame() {
        // The parent is null because instantiateItem adds the view to the container itself. The
        // layout's root must be a LockerMainFrame, or the cast throws.
        mainFrame = (LockerMainFrame) LayoutInflater.from(context).inflate(R.layout.locker_main_frame, null);
        mainFrame.setActivityContext(context);
        mainFrame.setSlidingUpCallback(slidingUpListener);
    }

}
