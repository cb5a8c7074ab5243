/*
 * Shows the details of one media item as a list of label and value rows. onCreate reads the item
 * from the "intent_key_info" extra, formats its date and size, and hands the pairs to InfoAdapter,
 * which binds them into each row. DividerDecoration draws the theme's list divider between rows
 * and reserves room for it.
 */
package com.lantavel.colorcam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.lantavel.colorcam.album.media.MediaController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoreInfoActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_more_info);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without the extra, the screen keeps only the toolbar and no adapter is set on the list.
        if (getIntent().getSerializableExtra("intent_key_info") == null) {
            return;
        }
        MediaController.MediaItem media = (MediaController.MediaItem) getIntent().getSerializableExtra("intent_key_info");

        // Uses a 12-hour clock with an AM/PM marker; month names follow the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");

        // Each entry is {label, value}, and InfoAdapter reads indexes 0 and 1.
        List<String[]> items = new ArrayList<>();
        items.add(new String[] {getString(R.string.more_info_title), media.title});
        items.add(new String[] {getString(R.string.more_info_type), media.mimeType});
        items.add(new String[] {getString(R.string.more_info_album),  media.albumName});
        // dateTaken is used as milliseconds since the epoch, as Date(long) requires.
        items.add(new String[] {getString(R.string.more_info_date), sdf.format(new Date(media.dateTaken))});
        items.add(new String[] {getString(R.string.more_info_resolution), media.resolution});
        items.add(new String[] {getString(R.string.more_info_size), formatFileSize(media.size)});
        items.add(new String[] {getString(R.string.more_info_path), media.path});

        RecyclerView view = (RecyclerView) findViewById(R.id.recycler_view);
        view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        view.addItemDecoration(new MoreInfoActivity.DividerDecoration(this, LinearLayoutManager.VERTICAL));
        view.setAdapter(new MoreInfoActivity.InfoAdapter(items));
    }

    /**
     * Picks the largest power of 1024 not above size. For example, 1536 gives log(1536)/log(1024)
     * ≈ 1.06, so z is 1, the unit is K and the result is "1.5 KB"; 3000000 gives z 2 and "2.9 MB".
     * Sizes below 1024 are printed as whole bytes, which also keeps z at least 1 for charAt(z-1).
     */
    private String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int z = (int) (Math.log(size) / Math.log(1024));
        String str = "KMGTPE".charAt(z-1) + "";
        // %.1f rounds to one decimal in the default locale, so the separator may be a comma.
        return String.format("%.1f %sB", (double)size / Math.pow(1024, z), str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds the label and value views of one item_photo_info row.
     */
    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView descView;
        TextView detailView;

        public InfoViewHolder(View itemView) {
            super(itemView);
            descView = (TextView) itemView.findViewById(R.id.desc);
            detailView = (TextView) itemView.findViewById(R.id.detail);
        }
    }

    /**
     * The list is kept as given, not copied; a null list shows no rows.
     */
    public static class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {
        List<String[]> items;

        public InfoAdapter(List<String[]> items) {
            this.items = items;
        }

        @Override
        public MoreInfoActivity.InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MoreInfoActivity.InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_info, parent, false));
        }

        @Override
        public void onBindViewHolder(MoreInfoActivity.InfoViewHolder holder, int position) {
            String[] info = items.get(position);
            holder.descView.setText(info[0]);
            holder.detailView.setText(info[1]);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }


    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        /**
         * A single attribute, so index 0 of the styled array is the theme's list divider.
         */
        private static final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        private Drawable divider;

        private int orientation;

        /**
         * @param context     Current context, it will be used to access resources.
         * @param orientation Divider orientation, horizontal or vertical.
         */
        public DividerDecoration(Context context, int orientation) {
            // The TypedArray is recycled once read, while the drawable taken from it is kept.
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
            setOrientation(orientation);
        }

        /**
         * Sets the orientation for this divider.
         *
         * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
         */
        public void setOrientation(int orientation) {
            // Any other value throws, so onDraw and getItemOffsets only ever see these two cases.
            if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
                throw new IllegalArgumentException("invalid orientation");
            }
            this.orientation = orientation;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Vertical lists get lines under rows; horizontal lists get lines to the right of
            // columns.
            if (orientation == LinearLayoutManager.VERTICAL) {
                drawVertical(c, parent, state);
            } else {
                drawHorizontal(c, parent, state);
            }
        }

        private void drawVertical(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            // The line spans the list's width inside its horizontal padding.
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts below the child's bottom margin, including under the last
                // child, and is as tall as the drawable. That matches the space getItemOffsets
                // reserves. For example, a child bottom of 200, a margin of 0 and a divider height
                // of 2 draw from 200 to 202.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        private void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int top = parent.getPaddingTop();
            // The line spans the list's height inside its vertical padding.
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts right of the child's right margin and is as wide as the
                // drawable.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }
    }
}
