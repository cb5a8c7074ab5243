/*
 * Shows the preview images of one sticker group, one row per sticker, loaded through Universal
 * Image Loader from remote content URLs. The row count is the group's sticker count, and each
 * row's position picks the preview file number. Images are cached in memory and on disk, and a
 * placeholder shows while they load.
 */
package com.lantavel.colorcam.store.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.utils.ConfigValueUtils;

public class StickerDetailAdapter extends RecyclerView.Adapter {

    private StickerGroup group;
    private DisplayImageOptions imageOptions;

    public StickerDetailAdapter(StickerGroup group) {
        this.group = group;
        // EXACTLY scale type decodes each image to the exact size of its target view.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).showImageOnLoading(R.drawable.sticker_store_image_placeholder).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((DetailHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class DetailHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        DetailHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.sticker_store_detail_iv);
        }
    }

    public DetailHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with the application context and no parent view.
        return new DetailHolder(View.inflate(AppContext.getInstance(), R.layout.sticker_store_detail_item, null));
    }

    public void bindImage(DetailHolder holder, int position) {
        ImageView imageView = holder.imageView;
        String name = group.getName();
        // For position 12 the path is the base URL followed by
        // "stickers/<name>/<name>-preview/<name>-12.png". Position 0 gives "-00", so file numbers
        // start at zero.
        String baseUrl = ConfigValueUtils.getRemoteContentDownloadUrl();
        // Preview images are numbered with at least two digits, e.g. "<name>-05.png".
        String path = new StringBuilder(baseUrl).append("stickers").append("/")
                .append(name).append("/").append(name).append("-preview/").append(name)
                .append(position < 10 ? "-0" + position : "-" + position).append(".png")
                .toString();
        // Wrapping the ImageView in ImageViewAware ties the load request to that view.
        ImageLoader.getInstance().displayImage(path, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView), imageOptions);
    }

    @Override
    public int getItemCount() {
        return group.getStickerCount();
    }
}
