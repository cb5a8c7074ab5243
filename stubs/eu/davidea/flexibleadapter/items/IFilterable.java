// Stands in for the eu.davidea flexible-adapter library (5.0.x API; no served version builds on the
// support RecyclerView): only the members this app calls, on android.support.v7.widget.RecyclerView.
package eu.davidea.flexibleadapter.items;

/** An item that says whether it passes a text filter. */
public interface IFilterable {
    boolean filter(String constraint);
}
