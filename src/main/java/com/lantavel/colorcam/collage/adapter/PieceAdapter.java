/*
 * Fills the collage's per-piece edit menu into a RecyclerView. Each EditMenuItem shows its title
 * and icon, and a tap hands the item to OnPieceClickListener, which CollageActivity dispatches by
 * its action code.
 */
package com.lantavel.colorcam.collage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.EditMenuItem;

import java.util.List;

public class PieceAdapter extends RecyclerView.Adapter {

    private List<EditMenuItem> pieces;
    private OnPieceClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPieceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPieceViewHolder((PieceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // With no list set, the menu is empty.
        return pieces != null ? pieces.size() : 0;
    }

    /**
     * Replaces the list reference only and does not notify the adapter, so a caller that swaps
     * lists after display has to trigger the refresh.
     */
    public void setPieces(List<EditMenuItem> pieces) {
        this.pieces = pieces;
    }

    public void setOnPieceClickListener(OnPieceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Each cell is a quarter of the screen width and matches the parent's height (-1 is
     * MATCH_PARENT), so four cells fill one screen width, e.g. 270 px each at 1080 px. The inflate
     * has no parent, so these params are set explicitly.
     */
    public PieceViewHolder createPieceViewHolder(ViewGroup parent, int type) {
        View itemView = View.inflate(parent.getContext(), R.layout.item_edit_collage_piece, null);
        PieceViewHolder holder = new PieceViewHolder(itemView);

        int ratioWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ratioWidth, -1);
        holder.itemView.setLayoutParams(params);

        return holder;
    }

    /**
     * The click listener captures the item bound at this position; with a null listener, taps do
     * nothing.
     */
    public void bindPieceViewHolder(PieceViewHolder holder, final int position) {
        final EditMenuItem item = pieces.get(position);
        holder.text.setText(item.titleRes);
        holder.image.setImageResource(item.iconRes);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onPieceClick(item);
                }
            }
        });
    }

    public static class PieceViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView text;

        PieceViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public interface OnPieceClickListener {

        void onPieceClick(EditMenuItem item);
    }
}
