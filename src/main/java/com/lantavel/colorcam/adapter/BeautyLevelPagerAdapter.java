package com.lantavel.colorcam.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lantavel.colorcam.fragment.BeautyLevelDetailFragment;

/**
 * One level page per beauty type: page i shows type i starting at levels[i] (0 skin, 1 eye
 * enlarge, 2 face lift).
 */
public class BeautyLevelPagerAdapter extends FragmentPagerAdapter {

    private final int[] levels;

    public BeautyLevelPagerAdapter(FragmentManager fragmentManager, int[] levels) {
        super(fragmentManager);
        this.levels = levels;
    }

    @Override
    public Fragment getItem(int position) {
        return BeautyLevelDetailFragment.newInstance(position, levels[position]);
    }

    @Override
    public int getCount() {
        return levels.length;
    }
}
