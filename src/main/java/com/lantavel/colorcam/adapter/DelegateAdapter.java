package com.lantavel.colorcam.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each item to the first added delegate that takes it. A delegate's index in the order of
 * addDelegate is the view type of its rows, so holders find their delegate again by view type.
 */
public class DelegateAdapter<T> {
    private final List<BaseRecyclerAdapter<T>> delegates = new ArrayList<>();

    public DelegateAdapter<T> addDelegate(BaseRecyclerAdapter<T> delegate) {
        delegates.add(delegate);
        return this;
    }

    public int getItemViewType(T item) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.get(i).isForViewType(item)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No delegate for item " + item);
    }

    /**
     * The span of the item's row, as its delegate gives it.
     */
    public int getViewType(T item) {
        return delegates.get(getItemViewType(item)).getViewType(item);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).createViewHolder(parent);
    }

    public void onBindViewHolder(T item, RecyclerView.ViewHolder holder, List<Object> payloads, boolean flag1, boolean flag2) {
        delegates.get(getItemViewType(item)).bindViewHolder(item, holder, payloads, flag1, flag2);
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        delegates.get(holder.getItemViewType()).onViewAttachedToWindow(holder);
    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        delegates.get(holder.getItemViewType()).onViewDetachedFromWindow(holder);
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        delegates.get(holder.getItemViewType()).onViewRecycled(holder);
    }

    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return delegates.get(holder.getItemViewType()).onFailedToRecycleView(holder);
    }
}
