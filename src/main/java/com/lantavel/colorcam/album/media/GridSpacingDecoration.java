/*
 * Gives every cell of a plain grid equal horizontal spacing plus vertical gaps, deriving the
 * column from the adapter position. Column offsets are kept in a table shared across calls, so
 * middle columns build on the previous column's stored right offset.
 */
package com.lantavel.colorcam.album.media;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    private int spanCount; // number of columns in grid
    private int spacing;
    private int[][] offsets;
    private int totalSpacing;
    private int verticalSpacing;

    public GridSpacingDecoration(int spacing, int spanCount)
    {
        this.spacing = spacing;
        this.spanCount = spanCount;
        // This is the share of horizontal spacing each column gives up; e.g. spacing 12 and
        // spanCount 3 give 8.
        this.totalSpacing = (spanCount - 1) * spacing / spanCount;
        offsets = new int[spanCount][2]; // left, right

        // Requires DisplayUtils.init beforehand, since getInstance throws otherwise.
        verticalSpacing = spacing - DisplayUtils.getInstance().dpToPx(1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
        

        int top = verticalSpacing;
        int bottom = verticalSpacing;
        int left;
        int right;


        int col = position % spanCount;
        if (col == 0) {
            offsets[col][0] = 0;
            offsets[col][1] = totalSpacing;
        } else if (col == spanCount - 1) {
            offsets[col][0] = totalSpacing;
            offsets[col][1] = 0;
        } else {
            // In the 12/3 case, column 1 gets 12 - 8 = 4 on the left and 8 - 4 = 4 on the right,
            // which keeps each gap between columns at 12.
            offsets[col][0] = spacing - offsets[col - 1][1];
            offsets[col][1] = totalSpacing - offsets[col][0];
        }
        left = offsets[col][0];
        right = offsets[col][1];

        // Other rows are padded both top and bottom, so stacked rows sit twice verticalSpacing
        // apart. Only the first row loses its top padding.
        if(position < spanCount) { // top edge
            top = 0;
        }
        outRect.set(left, top, right, bottom);
    }
}
