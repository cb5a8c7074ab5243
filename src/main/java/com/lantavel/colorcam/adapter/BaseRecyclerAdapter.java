package com.lantavel.colorcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * One kind of row in a list run by DelegateAdapter: it says which items are its own, makes their
 * holders and binds them. The two flags of bindViewHolder are whatever the owning list passes.
 */
public abstract class BaseRecyclerAdapter<T> {

    protected abstract boolean isForViewType(T item);

    protected abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    protected abstract void bindViewHolder(T item, RecyclerView.ViewHolder holder, List<Object> payloads, boolean flag1, boolean flag2);

    /**
     * The number of grid columns the item's row takes; one unless a delegate needs a full row.
     */
    public int getViewType(T item) {
        return 1;
    }

    protected void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    }

    protected void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    protected void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    protected boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return false;
    }
}
