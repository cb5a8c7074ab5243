/*
 * Renders the date-section title rows of the album grid. It matches items that have a path, which
 * are the title items built from section strings, inflates the title layout, and sets the text
 * view to the item's path string. Every title row uses the single view type given to the
 * constructor.
 */
package com.lantavel.colorcam.album.adapter.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.List;

public final class TitleDelegate extends BaseRecyclerAdapter<MediaItem> {
    private int viewType;

    public TitleDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    protected boolean isForViewType(MediaItem item) {
        // Matches items that have a path. The grid's title items carry their section text as the
        // path.
        return item.hasPath();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new TitleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item_title, parent, false));
    }

    @Override
    protected void bindViewHolder(MediaItem item, RecyclerView.ViewHolder holder, List<Object> payloads, boolean selectMode, boolean singleSelect) {
        TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
        // The section text is stored as the item's path, so getPath returns the title to display.
        titleViewHolder.titleView.setText(item.getPath());
    }

    @Override
    public int getViewType(MediaItem item) {
        return viewType;
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView adIcon;

        TitleViewHolder(View root) {
            super(root);

            titleView = (TextView) root.findViewById(R.id.tv_title);
            adIcon = (ImageView) root.findViewById(R.id.iv_ad_icon);
        }
    }
}
