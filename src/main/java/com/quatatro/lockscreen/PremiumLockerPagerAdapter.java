/*
 * Same two-page layout as the lock screen pager: page 0 is an empty View and page 1 is an inflated
 * PremiumLockerMainFrame. Both are created on first use and cached, so every instantiateItem call
 * re-adds the same instances. This adapter takes only a context and configures nothing on the main
 * frame after inflating it.
 */
package com.quatatro.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.keyboardutils.R;

/**
 * 锁屏ViewPager的 adapter
 */
class PremiumLockerPagerAdapter extends PagerAdapter {

    private Context context;
    private View blankView;
    /**
     * Stays null until page 1 is first instantiated; package-visible for callers in this package.
     */
    PremiumLockerMainFrame mainFrame;

    PremiumLockerPagerAdapter(Context context) {
        this.context = context;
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
        // The cached views map back to their fixed positions; anything else gets -1, which is
        // PagerAdapter.POSITION_UNCHANGED.
        return mainFrame == object ? 1 : (blankView == object ? 0 : -1);
    }

    @SuppressLint("InflateParams")
    private void createBlankView() {
        blankView = new View(context);
    }

    @SuppressLint("InflateParams")
    private void createMainFrame() {
        // The parent is null because instantiateItem adds the view itself. The layout's root must
        // be a PremiumLockerMainFrame, or the cast throws.
        mainFrame = (PremiumLockerMainFrame) LayoutInflater.from(context).inflate(R.layout.premium_locker_main_frame, null);
    }

}
