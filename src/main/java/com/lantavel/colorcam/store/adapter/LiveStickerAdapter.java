/*
 * Shows live stickers in a grid with one ad slot that spans a full row of three columns. A
 * DelegateAdapter holding the adapter2 LiveStickerAdapter creates, types and binds the sticker
 * rows, and its finish callback redraws the whole list. The ad row uses view type 100 and is
 * filled with the AdView from the StoreListener set through setListener. When the adapter is
 * attached to a RecyclerView with a GridLayoutManager, it installs a span lookup: the ad row takes
 * three spans and each sticker row takes the span its delegate reports.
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
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.store.fragment.BaseStoreFragment.StoreListener;

import java.util.Collections;
import java.util.List;

public class LiveStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<LiveSticker> stickers;
    private DelegateAdapter<LiveSticker> delegateManager;
    /**
     * Adapter position of the ad row, fixed in the constructor.
     */
    private int adPosition;

    public interface LiveStickerListener {

        void onStickerSelected(LiveSticker group);
    }

    public LiveStickerAdapter(Activity activity, LiveStickerListener l, List<LiveSticker> stickers) {
        delegateManager = new DelegateAdapter<>();
        delegateManager.addDelegate(new com.lantavel.colorcam.store.adapter2.LiveStickerAdapter(activity, l, new FinishListener() {

            @Override
            public void onFinished() {
                // Calls the outer adapter's notifyDataSetChanged, so the ad row is rebound along
                // with every sticker row.
                notifyDataSetChanged();
            }
        }));
        this.stickers = stickers;
        // With ten stickers, positions 0 to 2 show stickers 0 to 2, position 3 is the ad and
        // position 4 shows sticker 3. With two stickers the ad goes at 2, the last row.
        adPosition =  stickers.size() < 3 ? stickers.size() :  3;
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
     * Turns a list index into an adapter position. With the ad at 3, index 2 stays 2 and index 3
     * becomes 4.
     */
    public int toAdapterPosition(int position) {
        return position >= adPosition ? position + 1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        if (viewType == 100) {
            View layout = View.inflate(AppContext.getInstance(), R.layout.store_live_sticker_ad_container_layout, null);
            AdHolder holder = new AdHolder(layout);
            result = holder;
        } else {
            result = delegateManager.onCreateViewHolder(parent, viewType);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegateManager.onBindViewHolder(stickers.get(position), holder, Collections.<Object>emptyList(), false, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {
        // The view type decides whether this is the ad slot or a sticker row. If no listener or no
        // ad is there yet, the slot stays empty until refreshAd.
        if (getItemViewType(position) == 100) {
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
                ((ViewGroup) holder.itemView).addView(control.getAdView());
            }
        } else {
            // Passes payloads to the delegate unchanged. Positions after the ad map one index
            // back.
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
        return stickers == null ? 1 : stickers.size()+ 1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the item id.
        return position;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The delegate did not create ad holders, so this callback and the next two forward only
        // sticker rows.
        if (!(holder instanceof AdHolder) ) {
            delegateManager.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AdHolder) ) {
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

    // The ad slot spans the full row of three columns.
    private int getSpanSize(int position) {
        // Sticker rows take their span count from the delegate's getViewType for that sticker.
        return position == adPosition ? 3 : delegateManager.getViewType(stickers.get(toDataPosition(position)));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Spans exist only for a GridLayoutManager. The layout manager must be set before the
        // adapter is attached, or this check finds none and no lookup is installed.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return LiveStickerAdapter.this.getSpanSize(position);
                }
            });
        }
    }
}
