package com.lantavel.colorcam.livesticker;

import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v4.app.p;

import java.util.List;

/**
 * Makes a new LiveStickerDetailFragment for each group; the page count always equals the size of
 * the group list.
 */
public class LiveStickerPagerAdapter extends p {
    private List<LiveStickerGroup> groups;

    LiveStickerPagerAdapter(l fragmentManager, List<LiveStickerGroup> groups) {
        super(fragmentManager);
        this.groups = groups;
    }

    @Override
    public Fragment a(int position) {
        return LiveStickerDetailFragment.newInstance(groups.get(position));
    }

    @Override
    public int b() {
        return groups.size();
    }
}
