// Stands in for the eu.davidea flexible-adapter library (5.0.x API; no served version builds on the
// support RecyclerView): only the members this app calls, on android.support.v7.widget.RecyclerView.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/** An item of a FlexibleAdapter: makes and binds its own view holder. */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> {

    private boolean selectable = true;
    private boolean hidden = false;


    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The item's layout, 0 when it has none; the adapter uses it as the view type. */
    public int getLayoutRes() {
        return 0;
    }

    public abstract VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
