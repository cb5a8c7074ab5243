/*
 * Computes per-item spacing for a media grid whose adapter mixes ads, path-only items and
 * column-placed media. Vertical padding is split between top and bottom for every item. Horizontal
 * padding applies only to items with no ad flag and no path, and it uses the column stored on the
 * item. Column offsets live in a table shared across calls, so a middle column builds on values
 * written while laying out the column before it.
 */
package com.lantavel.colorcam.album.media;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lantavel.colorcam.album.adapter.PhotoGridAdapter;
import com.lantavel.colorcam.album.model.MediaItem;

public class AlbumSpacingDecoration extends RecyclerView.ItemDecoration
{
    private int spanCount; // number of columns in grid
    private int spacing;
    private int[][] offsets;
    private int totalSpacing;
    private int verticalSpacing;

    public AlbumSpacingDecoration(int spacing, int spanCount)
    {
        this.spacing = spacing;
        this.spanCount = spanCount;
        this.totalSpacing = (spanCount - 1) * spacing / spanCount;
        offsets = new int[spanCount][2]; // left, right

        // Requires DisplayUtils.init to have run, because getInstance throws otherwise.
        verticalSpacing = spacing - DisplayUtils.getInstance().dpToPx(1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
        

        int top = verticalSpacing / 2;
        int bottom = (verticalSpacing - top);
        int left = 0;
        int right = 0;

        PhotoGridAdapter adapter = (PhotoGridAdapter)parent.getAdapter();
        MediaItem item = adapter.getItem(position);

        // Ad and path items take only vertical padding.
        if(item.isAd()) {
            // no horizontal offset
        }

        else if(item.hasPath()) {
            // no horizontal offset
        }

        else {
            // The column comes from the item's colIndex rather than from the adapter position.
            int col = item.colIndex % spanCount;
            if (col == 0) {
                offsets[col][0] = 0;
                offsets[col][1] = totalSpacing;
            } else if (col == spanCount - 1) {
                offsets[col][0] = totalSpacing;
                offsets[col][1] = 0;
            } else {
                // Reads the right offset stored for the previous column. With spacing 12 and three
                // columns, column 1 gets left 12 - 8 = 4 and right 8 - 4 = 4, so each gap sums to
                // 12.
                offsets[col][0] = spacing - offsets[col - 1][1];
                offsets[col][1] = totalSpacing - offsets[col][0];
            }
            left = offsets[col][0];
            right = offsets[col][1];
        }

        outRect.set(left, top, right, bottom);
    }
}
