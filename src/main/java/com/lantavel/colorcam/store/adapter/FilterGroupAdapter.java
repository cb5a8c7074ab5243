/*
 * Lists filter groups in a RecyclerView with one ad slot among them. A DelegateAdapter wrapping
 * the adapter2 FilterGroupAdapter creates and binds the group rows. The ad row uses view type 100
 * and is filled with the AdView from the StoreListener passed to setListener. The ad sits at
 * adapter position 1, or at 0 when the list is empty, and positions after it are shifted back by
 * one to reach the group list. refreshAd rebinds only that slot.
 */
package com.lantavel.colorcam.store.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.ads.AdView;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.DelegateAdapter;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.store.fragment.BaseStoreFragment.StoreListener;

import java.util.Collections;
import java.util.List;

public class FilterGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FilterGroup> groups;
    private DelegateAdapter<FilterGroup> delegateManager;

    private StoreListener control;
    /**
     * Adapter position of the ad row. The constructor fixes it from the list size at that time.
     */
    private int adPosition;

    // Maps an adapter position to a list index, skipping the ad slot.
    private int toDataPosition(int position) {
        return position > adPosition ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 100 marks the ad row, and onCreateViewHolder checks for the same value.
        return position == adPosition ? 100 :
                delegateManager.getItemViewType(groups.get(toDataPosition(position)));
    }

    public interface GroupListener {
        void onGroupSelected(FilterGroup group);
    }

    public FilterGroupAdapter(FragmentActivity activity, GroupListener l, List<FilterGroup> groups) {
        delegateManager = new DelegateAdapter<>();
        delegateManager.addDelegate(new com.lantavel.colorcam.store.adapter2.FilterGroupAdapter(activity, l, this::notifyDataSetChanged));
        this.groups = groups;
        // With three groups the ad goes at position 1, so positions 0, 2 and 3 show groups 0, 1
        // and 2. With no groups it goes at 0 and is the only row.
        adPosition = groups.size() < 1 ? groups.size() :  1;
    }

    public void setListener(StoreListener control) {
        this.control = control;
    }

    public void refreshAd() {
        notifyItemChanged(adPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        if (viewType == 100) {
            // Inflated with the application context and no parent view.
            View layout = View.inflate(AppContext.getInstance(), R.layout.store_filter_ad_container_layout, null);
            AdHolder holder = new AdHolder(layout);
            result = holder;
        } else {
            result = delegateManager.onCreateViewHolder(parent, viewType);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // If no listener is set or it has no ad yet, the ad row stays empty until refreshAd binds
        // it again.
        if (holder instanceof AdHolder) {
            if (control == null) {
                return;
            }
            AdView ad = control.getAdView();
            if (ad == null) {
                return;
            }
            // One AdView is shared, so it is first taken out of any other container, because an
            // Android view can have only one parent.
            if (ad.getParent() != holder.itemView) {
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
                ((ViewGroup)holder.itemView).addView(control.getAdView());
            }
        } else {
            // Group rows are bound with no payloads, one position back when they come after the
            // ad.
            delegateManager.onBindViewHolder(groups.get(toDataPosition(position)), holder, Collections.emptyList(), false, false);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the ad slot.
        return groups == null ? 1 : groups.size() + 1;
    }

    class AdHolder extends RecyclerView.ViewHolder {
        public AdHolder(View itemView) {
            super(itemView);
        }
    }
}
