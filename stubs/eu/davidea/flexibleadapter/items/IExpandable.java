// Stands in for the eu.davidea flexible-adapter library (5.0.x API; no served version builds on the
// support RecyclerView): only the members this app calls, on android.support.v7.widget.RecyclerView.
package eu.davidea.flexibleadapter.items;

import java.util.List;

/** An item with sub items that the adapter shows below it while it is expanded. */
public interface IExpandable<S> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    int getExpansionLevel();

    List<S> getSubItems();
}
