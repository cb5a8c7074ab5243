/*
 * Creates one LiveStickerDetailFragment for each sticker group, built from the group at that
 * position. The list is kept by reference, so the page count follows that same list.
 */
package com.lantavel.colorcam.livesticker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class LiveStickerPagerAdapter extends FragmentStatePagerAdapter {
    private List<LiveStickerGroup> groups;

    LiveStickerPagerAdapter(FragmentManager fragmentManager, List<LiveStickerGroup> groups) {
        super(fragmentManager);
        this.groups = groups;
    }

    @Override
    public Fragment getItem(int position) {
        return LiveStickerDetailFragment.newInstance(groups.get(position));
    }

    @Override
    public int getCount() {
        return groups.size();
    }
}
