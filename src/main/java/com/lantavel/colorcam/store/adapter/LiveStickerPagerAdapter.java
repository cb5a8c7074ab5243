/*
 * Supplies a ViewPager with one LiveStickerListFragment per live sticker group, in list order.
 * FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so each
 * page's fragment is built from the group at that index the first time the page is needed.
 */
package com.lantavel.colorcam.store.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lantavel.colorcam.livesticker.LiveStickerGroup;
import com.lantavel.colorcam.store.fragment.LiveStickerListFragment;

import java.util.List;

public class LiveStickerPagerAdapter extends FragmentPagerAdapter {

    private List<LiveStickerGroup> liveStickerGroups;

    public LiveStickerPagerAdapter(FragmentManager fm, List<LiveStickerGroup> liveStickerGroups) {
        super(fm);
        this.liveStickerGroups = liveStickerGroups;
    }

    @Override
    public Fragment getItem(int position) {
        return LiveStickerListFragment.newInstance(liveStickerGroups.get(position));
    }

    @Override
    public int getCount() {
        return liveStickerGroups.size();
    }
}
