/*
 * Shows sticker groups in a grid with one ad slot that spans a full row of two columns. A
 * DelegateAdapter holding the adapter2 StickerAdapter creates, types and binds the group rows, and
 * its finish callback redraws the whole list. The ad row uses view type 100 and is filled with the
 * AdView from the StoreListener set through setListener. Both bind overloads go through one path
 * that maps positions around the ad. When attached to a GridLayoutManager, the adapter installs a
 * span lookup so the ad row takes two spans.
 */
package com.lantavel.colorcam.store.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.ads.AdView;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.DelegateAdapter;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.store.fragment.BaseStoreFragment.StoreListener;

import java.util.Collections;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<StickerGroup> stickers;
    private DelegateAdapter<StickerGroup> delegateManager;
    /**
     * Adapter position of the ad row, fixed in the constructor.
     */
    private int adPosition;

    public interface StickerListener {

        void onGroupSelected(StickerGroup group);

        void onGroupDownload(StickerGroup group);
    }

    public StickerAdapter(Activity activity, StickerListener l, List<StickerGroup> stickers) {
        delegateManager = new DelegateAdapter<>();
        delegateManager.addDelegate(new com.lantavel.colorcam.store.adapter2.StickerAdapter(activity, l, new FinishListener() {

            @Override
            public void onFinished() {
                // Calls the outer adapter's notifyDataSetChanged, so the ad row is rebound as
                // well.
                notifyDataSetChanged();
            }
        }));
        this.stickers = stickers;
        // With five groups, positions 0 and 1 show groups 0 and 1, position 2 is the ad and
        // position 3 shows group 2. With one group the ad goes at 1, the last row.
        adPosition =  stickers.size() < 2 ? stickers.size() : 2;
    }

    private StoreListener control;

    public void setListener(StoreListener control) {
        this.control = control;
    }

    public void refreshAd() {
        notifyItemChanged(adPosition);
    }

    // Maps an adapter position to a list index, skipping the ad slot.
    private int toDataPosition(int position) {
        return position > adPosition ? position - 1 : position;
    }

    /**
     * Turns a list index into an adapter position. With the ad at 2, index 1 stays 1 and index 2
     * becomes 3.
     */
    public int toAdapterPosition(int position) {
        return position >= adPosition ? position + 1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        if (viewType == 100) {
            View layout = View.inflate(AppContext.getInstance(), R.layout.store_sticker_ad_container_layout, null);
            AdHolder holder = new AdHolder(layout);
            result = holder;
        } else {
            result = delegateManager.onCreateViewHolder(parent, viewType);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Forwards with an empty payload list, so the ad handling below covers both bind paths.
        onBindViewHolder(holder, position, Collections.<Object>emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {
        int itemViewType = getItemViewType(position);
        // If no listener or no ad is there yet, the slot stays empty until refreshAd binds it
        // again.
        if (itemViewType == 100) {
            if (control == null) {
                return;
            }
            AdView ad = control.getAdView();
            if (ad == null) {
                 return;
            }
            // The shared AdView is detached from any earlier container before being added here,
            // since a view can have only one parent.
            if (ad.getParent() != holder.itemView) {
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
                ((ViewGroup)holder.itemView).addView(control.getAdView());
            }
        } else {
            // Payloads go to the delegate unchanged. Positions after the ad map one index back.
            delegateManager.onBindViewHolder(stickers.get(toDataPosition(position)), holder, payloads, false, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == adPosition ? 100 :
                delegateManager.getItemViewType(stickers.get(toDataPosition(position)));
    }

    @Override
    public int getItemCount() {
        // Adds one row for the ad slot.
        return stickers == null ? 1 : stickers.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the item id.
        return position;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The delegate did not create ad holders, so this callback and the next two forward only
        // group rows.
        if (!(holder instanceof AdHolder)) {
            delegateManager.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AdHolder)) {
            delegateManager.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AdHolder)) {
            delegateManager.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // An ad holder returns false, leaving a failed recycle to RecyclerView's default handling.
        return !(holder instanceof AdHolder) && delegateManager.onFailedToRecycleView(holder);
    }

    class AdHolder extends RecyclerView.ViewHolder {
        public AdHolder(View itemView) {
            super(itemView);
        }
    }

    // The ad slot spans the full row of two columns.
    public int getSpanSize(int position) {
        // Group rows take their span count from the delegate's getViewType for that group.
        return position == adPosition ? 2 : delegateManager.getViewType(stickers.get(toDataPosition(position)));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Spans apply only with a GridLayoutManager that is already set when the adapter is
        // attached. Otherwise no lookup is installed.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return StickerAdapter.this.getSpanSize(position);
                }
            });
        }
    }
}
