/*
 * Models one checkable entry, shown by its label and icon, listed under a CpuHeaderItem; its
 * checked flag starts as true. The adapter links each entry to its header through setHeader. A
 * checkbox tap stores the new flag, has the header recompute its tri-state from all its children,
 * and asks the adapter to rebind every row. The header in turn writes this flag through setChecked
 * when its own checkbox is tapped, so the flag is state shared by both item types.
 */
package com.tormerio.feature.cpucooler.list;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.feature.ui.ThreeStatesCheckBox;
import com.tormerio.keyboardutils.R;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class CpuSubItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<CpuSubItem.SubItemViewHolder> implements eu.davidea.flexibleadapter.items.ISectionable, IFilterable {

    public String name;
    public String label;
    public Drawable icon;
    private boolean checked = true;     // 默认为选中状态
    /**
     * Parent section, used to recompute the header's tri-state after this item's checkbox changes.
     */
    private CpuHeaderItem header;

    public CpuSubItem(String name, String label, Drawable icon) {
        this.name = name;
        this.label = label;
        this.icon = icon;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.cpu_cooler_item_cpu_list_sub;
    }

    @Override
    public SubItemViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createSubViewHolder(adapter, inflater, parent);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SubItemViewHolder holder, int position, List payloads) {

        // The icon is set as the view's background, so it is stretched to the view's bounds.
        holder.iconView.setBackgroundDrawable(icon);
        // The label is what is displayed; name is not shown by this binding.
        holder.nameView.setText(label);
        // The tag links the reused checkbox to the item currently bound, and the click handler
        // reads it back.
        holder.checkBox.setTag(this);
        // A sub-item only ever shows fully checked (2) or unchecked (0), never the partial state.
        holder.checkBox.setCheckedState(checked ? 2 : 0);
        holder.checkBox.setOnCheckBoxClickListener(new ThreeStatesCheckBox.OnCheckBoxClickListener() {
            @Override
            public void onClick(ThreeStatesCheckBox view, int checkedState) {

                CpuSubItem subItem = (CpuSubItem)view.getTag();
                // Only state 2 counts as checked; any other reported state clears the flag.
                subItem.checked = (checkedState == 2);
                // The header is recomputed before the rebind so its checkbox draws the new
                // summary, e.g. unchecking one of three checked children moves the header from 2
                // to 1.
                subItem.refreshHeaderState();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        return true;
    }

    public SubItemViewHolder createSubViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new SubItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public IHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(IHeader header) {
        // The cast throws ClassCastException for any other IHeader implementation.
        this.header = (CpuHeaderItem)header;
    }

    @Override
    public boolean filter(String constraint) {
        return false;
    }

    /**
     * The header must have been set through setHeader(...) before this runs, otherwise this throws
     * NullPointerException.
     */
    public void refreshHeaderState() {
        header.updateHeaderCheckState();
    }

    public class SubItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        ImageView   iconView;
        TextView    nameView;
        ThreeStatesCheckBox checkBox;

        public SubItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            iconView = (ImageView)view.findViewById(R.id.app_icon);
            nameView = (TextView)view.findViewById(R.id.app_name);
            checkBox = (ThreeStatesCheckBox)view.findViewById(R.id.sub_item_checkbox);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.2F);
        }
    }
}
