/*
 * Supplies a two-page pager for the lock screen. Page 0 is an empty placeholder view. Page 1 is
 * the inflated locker main frame, wired to the lock screen panel and the slide listener. Each view
 * is created on first use, kept in a field and reused after that.
 */
package com.welrovan.locker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.keyboardutils.R;
import com.welrovan.LockScreenPanel;

public class LockerPagerAdapter extends PagerAdapter {
    private Context context;
	private LockScreenPanel lockScreen;
    private com.welrovan.locker.slide.SlideListener slidingCallback;

	LockerMainFrame mainFrame;
    private View placeholderView;

    public LockerPagerAdapter(Context context, LockScreenPanel lockScreen, com.welrovan.locker.slide.SlideListener slidingCallback) {
        this.context = context;
		this.lockScreen = lockScreen;
        this.slidingCallback = slidingCallback;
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
        if (0 == position) {
            if (null == placeholderView) {
                createPlaceholderView();
            }
            // The same cached view is added each time this position is instantiated, because
            // destroyItem removes nothing from the container.
            container.addView(placeholderView);
            view = placeholderView;
        } else if (1 == position) {
            if (null == mainFrame) {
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
        // Maps the two cached views back to their fixed positions and reports any other object as
        // unchanged.
        return (mainFrame == object ? 1 : (placeholderView == object ? 0 : POSITION_UNCHANGED));
    }

    @SuppressLint("InflateParams")
    private void createPlaceholderView() {
        placeholderView = new View(context);
    }

    @SuppressLint("InflateParams")
    private void createMainFrame() {
        // Inflated without a parent, because instantiateItem adds it to the pager's container.
        mainFrame = (LockerMainFrame) LayoutInflater.from(context).inflate(R.layout.locker_main_frame_new, null);
        // The callback and the panel are set right after inflation, before the frame is ever added
        // to a container.
        mainFrame.setSlidingUpCallback(slidingCallback);
		mainFrame.setLockScreen(lockScreen);
    }

}
