/*
 * Feeds the challenge gallery list with one cell per URL in the config list
 * Application/Home/Challenge/galleryUrlList. Every cell is given the fixed width and height passed
 * to the constructor. Cells are inflated at those exact dimensions, and their images are decoded
 * to the same size. Only the first cell shows its title text.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.commons.config.HSConfig;
import com.lantavel.colorcam.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class ChallengeGalleryAdapter extends RecyclerView.Adapter {

    /**
     * Read once when the adapter is created, so later config changes are not seen until a new
     * adapter is built; the unchecked cast relies on the list holding strings.
     */
    private List<String> galleryUrls = (List<String>) HSConfig.getList("Application", "Home", "Challenge", "galleryUrlList");

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();
    /**
     * Pixel size applied to every cell, used both as its layout params and as the decode size
     * passed to the image loader.
     */
    private int itemWidth;
    private int itemHeight;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates GalleryViewHolder instances.
        bindViewHolder((GalleryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGalleryViewHolder(parent, viewType);
    }


    ChallengeGalleryAdapter(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public GalleryViewHolder createGalleryViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.challenge_gallery_item, parent, false);
        GalleryViewHolder galleryViewHolder = new GalleryViewHolder(itemView);
        // Replacing the inflated layout params with plain params of the constructor size gives
        // every cell the same dimensions, whatever the layout file says.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        galleryViewHolder.itemView.setLayoutParams(layoutParams);
        return galleryViewHolder;
    }

    public void bindViewHolder(GalleryViewHolder holder, int position) {
        // Passing ImageSize with the cell dimensions makes the loader decode the bitmap for the
        // cell's size; no display or progress listener is used.
        ImageLoader.getInstance().displayImage(galleryUrls.get(position), new ImageViewAware(holder.imageView), displayOptions, new ImageSize(itemWidth, itemHeight), null, null);
        // Both branches set visibility because holders are recycled; without this, a holder first
        // bound at position 0 would keep its title visible at later positions.
        if (position == 0) {
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the config list, so get(position) in bindViewHolder stays in range.
        return galleryUrls.size();
    }

    /**
     * Holds the image and title views, found once per inflated cell, so binding skips repeated
     * lookups.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;

        GalleryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.challenge_gallery_item_iv);
            titleView = itemView.findViewById(R.id.challenge_gallery_item_tv);
        }
    }
}
