/*
 * Supplies one StickerDetailFragment per sticker group to a ViewPager, passing the showTitle flag
 * to each. Replacing the groups through setGroups makes the pager rebuild every page, because
 * getItemPosition reports every existing fragment as gone.
 */
package com.lantavel.colorcam.sticker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lantavel.colorcam.fragment.StickerDetailFragment;

import java.util.List;

public class StickerPagerAdapter extends FragmentStatePagerAdapter {
    private List<StickerGroup> groups;
    private boolean showTitle;

    public StickerPagerAdapter(FragmentManager fm, List<StickerGroup> groups, boolean showTitle) {
        super(fm);
        this.groups = groups;
        this.showTitle = showTitle;
    }

    @Override
    public Fragment getItem(int position) {
        return StickerDetailFragment.newInstance(groups.get(position), showTitle);
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is only the page index as text, for example "2" for the third page.
        return "" + position;
    }

    public void setGroups(List<StickerGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
