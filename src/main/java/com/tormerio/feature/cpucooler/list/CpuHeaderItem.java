/*
 * Models one expandable header row of a FlexibleAdapter list that owns a group of CpuSubItem rows
 * and shows a three-state checkbox summarising them. Tapping the header's checkbox pushes its
 * state down to every sub-item, while a sub-item tap calls back into updateHeaderCheckState to
 * recompute the header state from the children. Both paths tell the HeaderCheckListener whether
 * nothing is selected, then ask the adapter to rebind every row so all checkboxes redraw from the
 * stored flags. The sub-item list starts empty and is filled through addSubItem, and the header
 * starts expanded and fully checked.
 */
package com.tormerio.feature.cpucooler.list;

import android.animation.Animator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.feature.ui.ThreeStatesCheckBox;
import com.tormerio.keyboardutils.R;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;

public class CpuHeaderItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<CpuHeaderItem.HeaderViewHolder> implements eu.davidea.flexibleadapter.items.IExpandable, IHeader {

    /**
     * getSubItems returns this list object itself, so entries added through addSubItem change what
     * the adapter sees.
     */
    private List<CpuSubItem> subItems = new ArrayList<>();

    // 0: 未选中, 1: 部分选中, 2: 全选中
    private int checkState = 2;
    /**
     * Receives true when no sub-item is left checked; it is called without a null check, so the
     * constructor argument must not be null.
     */
    private HeaderCheckListener checkListener;
    private boolean expanded = true;

    public interface HeaderCheckListener {
        void onCheckChanged(boolean isEmpty);
    }

    public CpuHeaderItem(HeaderCheckListener listener) {
        // Header rows are excluded from adapter selection and are shown from the start.
        setSelectable(false);

        setHidden(false);
        checkListener = listener;
    }

    @Override
    public int getLayoutRes() {
        return super.getLayoutRes();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean z) {
        expanded = z;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public List<CpuSubItem> getSubItems() {
        return subItems;
    }

    public void addSubItem(CpuSubItem subItem) {
        subItems.add(subItem);
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createHeaderViewHolder(adapter, inflater, parent);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {

        // The item is stored on the checkbox and read back in the click handler, so the handler
        // acts on whichever item this reused holder is currently bound to.
        holder.checkBox.setTag(this);
        holder.checkBox.setCheckedState(checkState);
        holder.checkBox.setOnCheckBoxClickListener((checkBox, state) -> {
            CpuHeaderItem headerItem = (CpuHeaderItem)checkBox.getTag();

            headerItem.checkState = state;
            // Only a full check (2) checks every child; a tap reporting 0 or 1 unchecks them all.
            headerItem.setSubItemsChecked(state == 2);
            checkListener.onCheckChanged(state == 0);
            // Full rebind so every sub-item checkbox redraws from the flags just changed.
            adapter.notifyDataSetChanged();
        });

        // The first row in the list gets no top gap.
        holder.gapView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    }

    public HeaderViewHolder createHeaderViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(inflater.inflate(R.layout.cpu_cooler_item_cpu_list_head, parent, false), adapter);
    }

    public void setSubItemsChecked(boolean checked) {
        for (CpuSubItem subItem : subItems) {
            subItem.setChecked(checked);
        }
    }

    /**
     * Starts from 2, drops to 1 on any unchecked child, then to 0 if no child was checked.
     * Example: children checked, unchecked, checked give 1; all unchecked give 0; an empty list
     * also gives 0 and reports empty to the listener.
     */
    public void updateHeaderCheckState() {
        boolean hasAnyCheck = false;    // 子项中是否有处于check状态的
        checkState = 2;
        for (CpuSubItem subItem : subItems) {
            if (subItem.isChecked()) {
                hasAnyCheck = true;
            } else {
                checkState = 1;
            }
        }
        if (!hasAnyCheck) {
            checkState = 0;
        }

        checkListener.onCheckChanged(!hasAnyCheck);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two CpuHeaderItem instances compare equal, whatever their children.
        return this == obj || obj instanceof CpuHeaderItem;
    }

    class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {

        View gapView;
        TextView titleView;
        ThreeStatesCheckBox checkBox;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            gapView = view.findViewById(R.id.gap);
            titleView = (TextView)view.findViewById(R.id.head_title);
            checkBox = (ThreeStatesCheckBox)view.findViewById(R.id.head_checkbox);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Rows slide in from the left on scroll, the same animation CpuSubItem uses.
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.2F);
        }
    }
}
