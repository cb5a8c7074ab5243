// Stands in for the eu.davidea flexible-adapter library (5.0.x API; no served version builds on the
// support RecyclerView): only the members this app calls, on android.support.v7.widget.RecyclerView.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public class AnimatorHelper {

    /** Adds a slide of the view from the left, by the given share of the list's width, to its place. */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        float width = recyclerView != null ? recyclerView.getWidth() : view.getWidth();
        animators.add(ObjectAnimator.ofFloat(view, "translationX", -width * percent, 0));
    }
}
