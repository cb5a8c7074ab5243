/*
 * Shows the filters of one FilterGroup in a RecyclerView, with a header row at adapter position 0
 * that holds the group's display name and description. A DelegateAdapter holding a single
 * FilterStoreAdapter creates, types and binds every other row, and it can redraw the whole list
 * through this adapter's notifyDataSetChanged. setGroup must be called before the list is laid
 * out, because the item count, view types and header text all read the group and its filter list.
 * Positions move by one between adapter and list indexes through toDataPosition and
 * toAdapterPosition, and lifecycle callbacks for the header holder are not passed to the delegate.
 */
package com.lantavel.colorcam.store.adapter;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.DelegateAdapter;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.store.adapter2.FilterStoreAdapter;

import java.util.Collections;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FilterInfo> filters;
    private FilterGroup filterGroup;
    private DelegateAdapter<FilterInfo> delegateManager;

    /**
     * View type of the header row. It must differ from every type the delegate returns, or header
     * and filter rows would share holders.
     */
    private static int titleViewType = 101;
    /**
     * Adapter position of the header row. It stays 0, so every filter row sits one position below
     * its list index.
     */
    private int titlePosition = 0;

    public interface FilterListener {
        int getSelectedPosition();

        void onFilterSelected(FilterInfo info);

        void onFilterDownload(FilterInfo info);
    }

    class FilterTitleHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descriptionView;

        private FilterTitleHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.filter_name);
            descriptionView = (TextView) itemView.findViewById(R.id.filter_description);
        }
    }

    // Maps an adapter position to a list index, skipping the title row.
    private int toDataPosition(int position) {
        return position > titlePosition ? position - 1 : position;
    }

    /**
     * Turns a list index into an adapter position, the inverse of toDataPosition: with the header
     * at 0, index 0 becomes position 1 and index 4 becomes position 5.
     */
    public int toAdapterPosition(int position) {
        return position >= titlePosition ? position + 1 : position;
    }

    public FilterAdapter(FragmentActivity activity, FilterListener l) {
        delegateManager = new DelegateAdapter<>();
        // Passes this adapter's notifyDataSetChanged as the delegate's callback, so the delegate
        // can have every row rebound.
        delegateManager.addDelegate(new FilterStoreAdapter(activity, l, this::notifyDataSetChanged));
    }

    public void setGroup(FilterGroup filterGroup) {
        this.filterGroup = filterGroup;
        // Caches the group's filter list. The item count, view types and binding all index into
        // it, so it must be set before the RecyclerView asks for items.
        filters = filterGroup.getFilters();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result;
        if (viewType == titleViewType) {
            FilterTitleHolder holder = new FilterTitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_filter_title, parent, false));
            // The header text is filled when the holder is created and not when it is bound, so a
            // header holder keeps the group that was set at its creation.
            holder.descriptionView.setText(filterGroup.getDescription());
            holder.descriptionView.setTextColor(Color.parseColor("#4c4c4c"));
            holder.nameView.setText(filterGroup.getDisplayName());
            result = holder;
        } else {
            result = delegateManager.onCreateViewHolder(parent, viewType);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Forwards to the payload overload with an empty payload list, so both bind paths share
        // one implementation.
        onBindViewHolder(holder, position, Collections.<Object>emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List<Object> payloads) {
        int itemViewType = getItemViewType(position);
        // Nothing is bound for the header because its text was set at creation. A filter row at
        // position 3 is bound with list item 2.
        if (itemViewType != titleViewType) {
            delegateManager.onBindViewHolder(filters.get(toDataPosition(position)), holder, payloads, false, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == titlePosition ? titleViewType :
                delegateManager.getItemViewType(filters.get(toDataPosition(position)));
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return filters.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the item id.
        return position;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The delegate did not create header holders, so this callback and the next two forward
        // only filter rows.
        if (!(holder instanceof FilterTitleHolder))
            delegateManager.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FilterTitleHolder))
            delegateManager.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FilterTitleHolder))
            delegateManager.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // A header holder returns false, so RecyclerView handles a failed recycle of it in its
        // default way.
        return !(holder instanceof FilterTitleHolder) && delegateManager.onFailedToRecycleView(holder);
    }
}
