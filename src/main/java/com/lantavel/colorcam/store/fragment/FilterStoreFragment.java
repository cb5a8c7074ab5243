/*
 * Store page listing every filter group from FilterManager in a vertical list. The list is read in
 * onCreate, and the adapter and divider are set up each time onCreateView inflates a new list.
 * show passes the host's StoreListener to the adapter and refreshes its ad, and tapping a group
 * opens StoreFilterDetailActivity with the fragment's "entry_from" argument forwarded.
 */
package com.lantavel.colorcam.store.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.store.activity.StoreFilterDetailActivity;
import com.lantavel.colorcam.store.adapter.FilterGroupAdapter;

import java.util.ArrayList;

public class FilterStoreFragment extends BaseStoreFragment implements FilterGroupAdapter.GroupListener {

    private RecyclerView recyclerView;
    private ArrayList<FilterGroup> filterGroups;
    private FilterGroupAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterGroups = FilterManager.getFilterGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recyclerView = (RecyclerView) inflater
                .inflate(R.layout.fragment_filter_store, container, false);
        // Must run before show, which calls into the adapter created here.
        onApply();
        return recyclerView;
    }

    private void onApply() {
        adapter = new FilterGroupAdapter(getActivity(), this, filterGroups);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Added to a freshly inflated RecyclerView each time, so decorations do not pile up when
        // the view is recreated.
        recyclerView.addItemDecoration(new FilterDividerDecoration(
                getResources().getDimensionPixelSize(R.dimen.filter_store_recycler_divide_height)));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void show() {
        super.show();
        AnalyticsTracker.logEvent("filterStorePageShowed");
        // The adapter holds the host listener only between show and hide; hide clears it.
        adapter.setListener(listener);
        adapter.refreshAd();
    }

    @Override
    public void hide() {
        super.hide();
        adapter.setListener(null);
    }

    @Override
    public void onGroupSelected(FilterGroup filterInfo) {
        // getInt returns 0 when the key is missing, but the arguments bundle itself must be set or
        // this throws.
        int entryFrom = getArguments().getInt("entry_from");
        Intent intent = new Intent(getActivity(), StoreFilterDetailActivity.class);
        intent.putExtra("from", "store");
        intent.putExtra("filter_info_bundle", filterInfo);
        intent.putExtra("entry_from", entryFrom);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Adds bottom spacing below every row except the last.
     */
    private static class FilterDividerDecoration extends RecyclerView.ItemDecoration {

        private int bottomSpacing = 0;

        private FilterDividerDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            // With five items, positions 0 to 3 get bottomSpacing and position 4 gets 0, so the
            // list ends without a trailing gap.
            outRect.bottom = position != parent.getAdapter().getItemCount() - 1 ?
                    bottomSpacing : 0;
        }
    }

}
