/*
 * Renders the tab strip for live sticker groups, one NewMarkTextView per group, and tracks which
 * tab is selected. A click selects the tab through selectTab, which rebinds the old and new
 * positions, and then tells the TabSelectListener. When a tab is bound, its "new" mark shows only
 * if the tab is not selected, CameraNewMarkUtil reports new stickers for its group and that group
 * has not been selected before. newMarkKeys records the group names once they are selected and
 * lasts only as long as the adapter.
 */
package com.lantavel.colorcam.store.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.livesticker.LiveStickerGroup;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;
import com.lantavel.colorcam.widget.NewMarkTextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiveStickerGroupAdapter extends RecyclerView.Adapter {

    private List<LiveStickerGroup> groups;
    private TabSelectListener listener;
    /**
     * Names of groups whose tab has been selected. They are kept in memory only, so a new adapter
     * shows the marks again.
     */
    private Set<String> newMarkKeys;
    /**
     * The first tab starts selected.
     */
    private int selectedPosition = 0;

    public interface TabSelectListener {

        void onTabClick(int position);
    }

    public LiveStickerGroupAdapter(List<LiveStickerGroup> groups, TabSelectListener l) {
        this.groups = groups;
        listener = l;
        newMarkKeys = new HashSet<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTab((TabHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTabHolder(parent, viewType);
    }

    class TabHolder extends RecyclerView.ViewHolder {
        NewMarkTextView tabView;

        TabHolder(View v) {
            super(v);
            tabView = (NewMarkTextView) v.findViewById(R.id.store_live_sticker_group_tab_tv);
        }
    }

    public TabHolder createTabHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_live_sticker_group_tab, parent, false);
        return new TabHolder(v);
    }

    public void bindTab(TabHolder holder, final int position) {
        LiveStickerGroup liveStickerGroup = groups.get(position);
        NewMarkTextView textView = holder.tabView;
        textView.setText(liveStickerGroup.getShowName());
        boolean isSelected = selectedPosition == position;
        textView.setSelected(isSelected);
        // For example, a group with new stickers shows the mark until its tab is selected. After
        // that its name is in newMarkKeys, and the mark stays off even when another tab is
        // selected.
        if (!isSelected && CameraNewMarkUtil.hasNewLiveSticker(liveStickerGroup) && !newMarkKeys.contains(liveStickerGroup.getName())) {
            textView.setShowNewMark(true);
        } else {
            textView.setShowNewMark(false);
        }
        // Once a tab has been selected its new mark stays hidden.
        if (isSelected) {
           newMarkKeys.add(liveStickerGroup.getName());
           textView.setShowNewMark(false);
        }
        // The click handler keeps the position it was bound with. It updates the highlight first
        // and then tells the listener.
        textView.setOnClickListener(v -> {
            selectTab(position);
            listener.onTabClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void selectTab(int position) {
        // Rebinding the old position clears its highlight. Rebinding the new one highlights it and
        // records its group name. Selecting the tab that is already selected rebinds it twice.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }
}
