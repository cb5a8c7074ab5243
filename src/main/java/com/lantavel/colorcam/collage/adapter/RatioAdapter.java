/*
 * Shows collage aspect ratios as a single-choice row. selectedPosition tracks the chosen index and
 * each RatioItem's selected flag mirrors it. A tap on an unselected cell moves the choice and
 * reports the RatioItem to OnRatioSelectedListener, which in CollageActivity resizes the puzzle.
 */
package com.lantavel.colorcam.collage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lantavel.colorcam.collage.model.RatioItem;
import com.lantavel.colorcam.collage.widget.CollageRatioView;

import java.util.List;

public class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RatioItem> ratios;
    private OnRatioSelectedListener listener;

    /**
     * -1 means no ratio is chosen.
     */
    private int selectedPosition = -1;

    /**
     * Takes the starting choice from the items' selected flags. If several are flagged the last
     * one wins; if none is, selectedPosition keeps its previous value.
     */
    public void setRatios(List<RatioItem> ratios) {
        this.ratios = ratios;
        for (int i = 0; i < ratios.size(); i++) {
            if (ratios.get(i).selected) {
                selectedPosition = i;
            }
        }
    }

    public void setOnRatioSelectedListener(OnRatioSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CollageRatioView itemView = new CollageRatioView(parent.getContext());

        // Cells are the screen width divided by 5.5 and truncated, e.g. 1080 / 5.5 = 196 px, so
        // about five and a half fit across.
        int ratioWidth = (int) (parent.getContext().getResources().getDisplayMetrics().widthPixels / 5.5f);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ratioWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        return new RatioViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final RatioItem ratio = ratios.get(position);
        holder.itemView.setSelected(selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cell that is already selected does nothing.
                if (!v.isSelected()) {
                    if (selectedPosition != -1) {
                        ratios.get(selectedPosition).selected = false;
                    }
                    // The old position is rebound so a recycled cell picks up the cleared state;
                    // the loop below restyles the cells attached right now at once.
                    notifyItemChanged(selectedPosition);
                    // getAdapterPosition is read at click time, since the position this holder was
                    // bound at may have shifted.
                    selectedPosition = holder.getAdapterPosition();
                    ratio.selected = true;

                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        child.setSelected(v == child);
                    }

                    if (listener != null) {
                        listener.onRatioSelected(ratio);
                    }
                }
            }
        });

        RatioViewHolder ratioViewHolder = (RatioViewHolder) holder;
        if (ratio != null) {
            ((CollageRatioView) ratioViewHolder.itemView).setRatio(ratio);
        }
    }

    @Override
    public int getItemCount() {
        return ratios != null ? ratios.size() : 0;
    }

    public interface OnRatioSelectedListener {

        void onRatioSelected(RatioItem ratio);
    }

    private static class RatioViewHolder extends RecyclerView.ViewHolder {

        RatioViewHolder(View itemView) {
            super(itemView);
        }
    }
}
