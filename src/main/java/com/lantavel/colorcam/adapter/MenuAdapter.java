/*
 * Builds each menu cell in code as a vertical icon-over-title layout and binds it from the item
 * list held here. Selection lives in each MenuItem2's selected flag: binding paints selected items
 * in the accent colour, and a tap on a crop ratio moves the flag to that item and redraws the
 * strip before the click listener is told.
 */
package com.lantavel.colorcam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of editor menu items (icon over title). Items are sized by a MenuItemSizer;
 * a tapped crop ratio becomes the selected one.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, EditMenuFactory.MenuItem2 menuItem);
    }

    /**
     * Read only when holders are created, so a recycled cell keeps the width computed at its
     * creation.
     */
    private final MenuItemSizer sizer;
    private final List<EditMenuFactory.MenuItem2> items = new ArrayList<>();
    private OnMenuItemClickListener listener;

    public MenuAdapter(MenuItemSizer sizer) {
        this.sizer = sizer;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen until setItems runs again; the item objects themselves are shared.
     */
    public void setItems(List<EditMenuFactory.MenuItem2> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new RecyclerView.LayoutParams(sizer.getItemWidth(parent), ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView icon = new ImageView(context);
        // 28 dp converted to pixels; at density 3.0 the icon is 84 px square.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, context.getResources().getDisplayMetrics());
        layout.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MenuViewHolder(layout, icon, title);
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder holder, int position) {
        final EditMenuFactory.MenuItem2 item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.titleRes);
        int color = item.selected ? holder.itemView.getResources().getColor(R.color.colorAccent) : Color.DKGRAY;
        holder.title.setTextColor(color);
        // Colour 0 makes the SRC_ATOP tint transparent, so an unselected icon keeps its own
        // colours.
        holder.icon.setColorFilter(item.selected ? color : 0);
        holder.itemView.setSelected(item.selected);
        holder.itemView.setOnClickListener(v -> {
            if (item instanceof EditMenuFactory.CropRatioMenuItem) {
                // Every item in the list, crop ratio or not, loses its flag except the tapped one;
                // this changes the shared item objects.
                for (EditMenuFactory.MenuItem2 other : items) {
                    other.selected = other == item;
                }
                // Full redraw, since the previous selection may be at any position.
                notifyDataSetChanged();
            }
            // Runs after the selection change for every item type, so the listener already sees
            // the new flags.
            if (listener != null) {
                listener.onMenuItemClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        MenuViewHolder(View itemView, ImageView icon, TextView title) {
            super(itemView);
            this.icon = icon;
            this.title = title;
        }
    }
}
