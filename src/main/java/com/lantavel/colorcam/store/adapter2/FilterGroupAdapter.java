/*
 * Builds filter-group cards for a RecyclerView. Each card shows a colored short-name badge, a
 * title, a description and a thumbnail taken from the group's first filter, and tapping the
 * thumbnail reports the group to the GroupListener. createViewHolder sizes the thumbnail and hides
 * the card parts a group does not use. bindViewHolder then fills in the text, the badge color and
 * the image. The thumbnail height is stored in itemHeight during creation and reused during
 * binding, so creation must run before any bind, which RecyclerView guarantees.
 */
package com.lantavel.colorcam.store.adapter2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.store.adapter.FilterGroupAdapter.GroupListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public final class FilterGroupAdapter extends BaseRecyclerAdapter<FilterGroup> {

    private GroupListener listener;
    private Activity activity;

    private int itemHeight;
    /**
     * Solid color shown in a thumbnail while its image loads; every card shares this one instance.
     */
    private Drawable placeholderDrawable = new ColorDrawable(0xffe8e8e8);
    private int screenWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;

    /**
     * Images are cached in memory and on disk and scaled exactly to the requested ImageSize, so
     * scrolling back to a card does not download its image again.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    public FilterGroupAdapter(Activity activity, GroupListener listener, FinishListener callback) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected boolean isForViewType(FilterGroup filterGroup) {
        // Every group uses the same card layout, so this adapter accepts all items.
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // The height is a fixed fraction of the screen width. For a 1000 px wide screen, 1000 *
        // 0.537037 = 537.037, which the cast truncates to 537 px.
        itemHeight = (int) (screenWidth * 0.537037f);

        FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_filter, parent, false));

        holder.thumbnail.getLayoutParams().height = itemHeight;

        // Group cards have no original-image comparison and no download button, so both are hidden
        // once here rather than on every bind.
        holder.originalImage.setVisibility(View.GONE);
        holder.statusButton.setVisibility(View.GONE);

        return holder;
    }

    @Override
    protected void bindViewHolder(final FilterGroup group, RecyclerView.ViewHolder genericHolder, List<Object> payloads, boolean isExpand, boolean isItemSelected) {
        final FilterViewHolder holder = (FilterViewHolder) genericHolder;

        // INVISIBLE rather than GONE keeps the mark's space in the layout, so the card does not
        // reflow when the mark is cleared.
        if(group.hasNewFilter()){
            holder.newMark.setVisibility(View.VISIBLE);
        }else {
            holder.newMark.setVisibility(View.INVISIBLE);
        }

        holder.shortName.setText(group.getLabel());
        holder.shortName.setBackgroundResource(R.drawable.filter_group_short_name_background);
        // mutate gives this view its own drawable state, so coloring one badge does not recolor
        // other views that use the same background resource. parseColor throws
        // IllegalArgumentException when the group's color string is not in a format it accepts.
        GradientDrawable shape = (GradientDrawable) holder.shortName.getBackground().mutate();
        shape.setColor(Color.parseColor(group.getColor()));

        holder.title.setText(group.getDisplayName());
        holder.description.setText(group.getDescription());

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupSelected(group);

                // The mark is hidden only on this view and nothing is recorded, so a later rebind
                // shows it again while hasNewFilter still returns true.
                if(holder.newMark.getVisibility()==View.VISIBLE){
                    holder.newMark.setVisibility(View.INVISIBLE);
                }
            }
        });

        ImageSize imageSize = new ImageSize(screenWidth, itemHeight);
        // The first filter's store image is requested at full screen width by itemHeight. Setting
        // the placeholder when loading starts keeps a recycled card from showing the previous
        // group's picture.
        ImageLoader.getInstance().displayImage(group.getFirstFilter().getStorePath(), new ImageViewAware(holder.thumbnail), imageOptions, imageSize, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.thumbnail.setImageDrawable(placeholderDrawable);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, null);
    }
}
