/*
 * Feeds the zodiac grid with one cell per ZodiacSign constant, each showing an icon, a name and a
 * date range. The cell at selectedPosition is drawn at full opacity with a text shadow, and every
 * other cell is dimmed. A tap moves the highlight by rebinding the old and new cells, then reports
 * the new position to the listener. The starting highlight is the index saved through ZodiacUtils.
 */
package com.lantavel.colorcam.zodiac;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.widget.CustomSelectStatusImageView;

import net.vallara.service.HoroscopeData.ZodiacSign;

public class ZodiacAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this -1 with the stored index before any cell is bound.
     */
    private int selectedPosition = -1;
    private OnZodiacSelectedListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ZodiacViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    ZodiacAdapter(OnZodiacSelectedListener listener) {
        this.listener = listener;
        this.selectedPosition = ZodiacUtils.loadSelectedZodiac();
    }

    public ZodiacViewHolder createHolder(ViewGroup parent, int viewType) {
        View zodiacItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_zodiac_item, parent, false);
        ZodiacViewHolder holder = new ZodiacViewHolder(zodiacItemView);
        // These params replace the ones from inflation, so each item fills the width of its grid
        // column and wraps its height to its content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }

    public void bindHolder(ZodiacViewHolder holder, int position) {

        holder.icon.setImageResource(ZodiacUtils.getNormalIconRes(ZodiacSign.fromIndex(position)));
        holder.nameView.setText(ZodiacUtils.getZodiacName(ZodiacSign.fromIndex(position)));
        holder.dateView.setText(ZodiacUtils.getDateRange(ZodiacSign.fromIndex(position)));
        // The shadow radius is the same in both states; only the shadow color below differs.
        float shadowWidth = AppContext.getInstance().getResources().getDimension(R.dimen.zodiac_shadow_width_text);
        int shadowColor = AppContext.getInstance().getResources().getColor(R.color.zodiac_shadow_color);

        if(selectedPosition == position) {
            holder.icon.setSelected(true);
            holder.icon.setAlpha(1.0f);
            holder.nameView.setAlpha(1.0f);
            holder.dateView.setAlpha(1.0f);
            holder.nameView.setShadowLayer(shadowWidth, 0, 0, shadowColor);
            holder.dateView.setShadowLayer(shadowWidth, 0, 0, shadowColor);
        } else {
            holder.icon.setSelected(false);
            holder.icon.setAlpha(0.65f);
            holder.nameView.setAlpha(0.65f);
            holder.dateView.setAlpha(0.65f);
            // A color of 0 is fully transparent, so unselected text keeps the radius but shows no
            // visible shadow.
            holder.nameView.setShadowLayer(shadowWidth, 0, 0, 0);
            holder.dateView.setShadowLayer(shadowWidth, 0, 0, 0);
        }
        // The lambda captures the position of this bind; a recycled or rebound holder gets a fresh
        // listener with its new position.
        holder.itemView.setOnClickListener((View v)->{
                            updateSelection(position);
                            // Send new zodiac position back to parent
                            if(listener != null) {
                                listener.onZodiacSelected(position);
                            }});
    }

    @Override
    public int getItemCount() {
        // The count follows the enum size, and each position from 0 to count minus 1 is turned
        // into a sign with ZodiacSign.fromIndex.
        return ZodiacSign.values().length;
    }

    class ZodiacViewHolder extends RecyclerView.ViewHolder {
        CustomSelectStatusImageView icon;
        TextView nameView;
        TextView dateView;
        ZodiacViewHolder(View view) {
            super(view);
            icon = (CustomSelectStatusImageView)view.findViewById(R.id.zodiac_image_view);
            nameView = (TextView)view.findViewById(R.id.zodiac_text_name);
            dateView = (TextView)view.findViewById(R.id.zodiac_text_date);
        }
    }

    /**
     * Update the state of viewholder
     * @param position : the position of newly selected item
     */
    private void updateSelection(int position) {
        // Update the former selected position
        notifyItemChanged(selectedPosition);
        // Update newly selected position
        selectedPosition = position;
        // Notifying both positions rebinds the old cell in the dimmed style and the new one in the
        // highlighted style; tapping the already selected cell just rebinds it twice.
        notifyItemChanged(selectedPosition);
    }

    /**
     * This callback function is executed when a zodiac is clicked
     */
    public interface OnZodiacSelectedListener {
        /**
         * Called with the adapter position of the tapped cell, after the highlight has already
         * moved.
         */
        void onZodiacSelected(int position);
    }

}
