package com.lantavel.colorcam.widget.beauty.painting;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Palette of the painting editors: one swatch picture per option. A tap selects it and reports
 * its colour and blend mode; the selection can be cleared (eraser) and restored.
 */
class ColorItemAdapter extends RecyclerView.Adapter<ColorItemAdapter.ColorViewHolder> {

    interface OnColorSelectListener {
        void selectColor(int color, BlendMode blendMode);
    }

    private final ArrayList<PaintOption> options;
    private final OnColorSelectListener listener;
    private int selected = -1;
    private int lastSelected = -1;

    ColorItemAdapter(ArrayList<PaintOption> options, OnColorSelectListener listener) {
        this.options = options;
        this.listener = listener;
    }

    void clearSelection() {
        if (selected != -1) {
            lastSelected = selected;
        }
        selected = -1;
        notifyDataSetChanged();
    }

    void restoreSelection() {
        selected = lastSelected;
        notifyDataSetChanged();
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        int size = (int) (44 * parent.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        int margin = size / 8;
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
        return new ColorViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        final PaintOption option = options.get(position);
        ImageView imageView = (ImageView) holder.itemView;
        imageView.setImageResource(option.getPosition());
        if (position == selected) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(Math.max(2, imageView.getPaddingLeft() / 2), Color.WHITE);
            imageView.setBackground(ring);
        } else {
            imageView.setBackground(null);
        }
        imageView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            selected = index;
            lastSelected = index;
            notifyDataSetChanged();
            listener.selectColor(option.getColor2(), option.getFilterType());
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ColorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
