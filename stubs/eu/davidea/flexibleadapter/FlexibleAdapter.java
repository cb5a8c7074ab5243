// Stands in for the eu.davidea flexible-adapter library (5.0.x API; no served version builds on the
// support RecyclerView): only the members this app calls, on android.support.v7.widget.RecyclerView.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Shows the given items; an expanded IExpandable item is followed by its sub items. Hidden items
 * are left out. The view type of an item is its layout resource (or its class when it has none).
 * Each row plays its holder's scroll animators the first time it is bound.
 */
public class FlexibleAdapter<T extends AbstractFlexibleItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<T> items;
    private RecyclerView recyclerView;
    private int lastAnimatedPosition = -1;

    public FlexibleAdapter(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /** The rows as shown: the visible items, each expanded one followed by its visible sub items. */
    private List<AbstractFlexibleItem> shownItems() {
        List<AbstractFlexibleItem> shown = new ArrayList<>();
        for (AbstractFlexibleItem item : items) {
            if (item.isHidden()) {
                continue;
            }
            shown.add(item);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                for (Object sub : ((IExpandable) item).getSubItems()) {
                    if (!((AbstractFlexibleItem) sub).isHidden()) {
                        shown.add((AbstractFlexibleItem) sub);
                    }
                }
            }
        }
        return shown;
    }

    public AbstractFlexibleItem getItem(int position) {
        List<AbstractFlexibleItem> shown = shownItems();
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return shownItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeOf(getItem(position));
    }

    private static int viewTypeOf(AbstractFlexibleItem item) {
        return item.getLayoutRes() != 0 ? item.getLayoutRes() : item.getClass().hashCode();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (AbstractFlexibleItem item : shownItems()) {
            if (viewTypeOf(item) == viewType) {
                return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        getItem(position).bindViewHolder(this, holder, position, payloads);
        if (position > lastAnimatedPosition && holder instanceof FlexibleViewHolder) {
            lastAnimatedPosition = position;
            List<Animator> animators = new ArrayList<>();
            ((FlexibleViewHolder) holder).scrollAnimators(animators, position, true);
            if (!animators.isEmpty()) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.setDuration(300);
                set.start();
            }
        }
    }
}
