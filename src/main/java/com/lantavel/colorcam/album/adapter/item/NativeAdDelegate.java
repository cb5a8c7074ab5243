/*
 * Shows one shared native ad view inside the grid's ad rows. It matches items whose isAd() is
 * true, creates an empty FrameLayout per row, and on bind moves the ad view into that row's frame.
 */
package com.lantavel.colorcam.album.adapter.item;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.ads.NativeAdView;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.List;

public class NativeAdDelegate extends BaseRecyclerAdapter<MediaItem> {
    private int viewType;
    private NativeAdView adView;

    public NativeAdDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    protected boolean isForViewType(MediaItem photo) {
        return photo.isAd();
    }

    public void setAdView(NativeAdView adView) {
        this.adView = adView;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        FrameLayout adLayout = new FrameLayout(AppContext.getInstance());
        return new RecyclerView.ViewHolder(adLayout) {};
    }

    @Override
    protected void bindViewHolder(MediaItem item, RecyclerView.ViewHolder holder, List<Object> payloads, boolean selectMode, boolean singleSelect) {
        // A View can have only one parent. The ad is detached from its previous row before being
        // added here, and nothing is done when it already sits in this row.
        if (adView.getParent() != holder.itemView) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            ((FrameLayout) holder.itemView).addView(adView);
        }
    }

    /**
     * Always returns the view type given to the constructor.
     */
    @Override
    public int getViewType(MediaItem item) {
        return viewType;
    }
}
