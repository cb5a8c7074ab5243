/*
 * Shows collage templates as a single-choice row with thumbnails, using selectedPosition and each
 * Template's enabled flag to mark the choice. A tap on an unselected cell moves the choice and
 * passes the Template to OnTemplateSelectedListener, which in CollageActivity changes the puzzle
 * layout.
 */
package com.lantavel.colorcam.collage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.collage.logic.ThumbnailLoader;
import com.lantavel.colorcam.collage.model.Template;
import com.lantavel.colorcam.collage.widget.CollageTemplateView;

import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Template> templates;
    private OnTemplateSelectedListener listener;

    private int selectedPosition = -1;

    /**
     * A non-empty list always starts with its first template chosen; a null or empty list leaves
     * selectedPosition unchanged.
     */
    public void setTemplates(List<Template> templates) {
        this.templates = templates;
        if (templates != null && !templates.isEmpty()) {
            selectedPosition = 0;
            templates.get(0).enabled = true;
        }
    }

    public void setOnTemplateSelectedListener(OnTemplateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CollageTemplateView itemView = new CollageTemplateView(parent.getContext());
        return new TemplateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Template template = templates.get(position);

        CollageTemplateView templateView = (CollageTemplateView) holder.itemView;

        templateView.setTemplate(template);
        templateView.setSelected(selectedPosition == position);

        templateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the chosen template again does nothing. Otherwise the old template's
                // flag is cleared and its row rebound, and every attached cell is restyled so only
                // the tapped one is selected.
                if (!view.isSelected()) {
                    if (selectedPosition != -1) {
                        templates.get(selectedPosition).enabled = false;
                    }
                    notifyItemChanged(selectedPosition);
                    // getAdapterPosition gives the holder's current position at click time rather
                    // than the one it was bound at.
                    selectedPosition = holder.getAdapterPosition();
                    template.enabled = true;

                    ViewGroup parent = (ViewGroup) view.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        child.setSelected(view == child);
                    }

                    if (listener != null) {
                        listener.onTemplateSelected(template);
                    }
                }
            }
        });

        // A thumbnail is requested on every bind through the shared ThumbnailLoader instance.
        ThumbnailLoader.getInstance().loadThumbnail(template, templateView);
    }

    @Override
    public int getItemCount() {
        return templates != null ? templates.size() : 0;
    }

    public interface OnTemplateSelectedListener {

        void onTemplateSelected(Template template);
    }

    private static class TemplateViewHolder extends RecyclerView.ViewHolder {

        TemplateViewHolder(View itemView) {
            super(itemView);
        }
    }
}
