/*
 * Supplies the home list's section for tabs whose id equals TabId.FEATURE. createViewHolder
 * inflates the section layout and gives its nested RecyclerView a FeatureAdapter, laid out either
 * as a horizontal, center-snapping row or as a two-column grid. bindViewHolder then offsets the
 * title and scrolls the horizontal row. The boolean resource home_use_horizontal_hot_feature picks
 * the layout and is read again at bind time. When the configured home ad position equals 2.0, the
 * constructor builds one ExpressAdView, createViewHolder attaches it to a holder's ad container,
 * and destroyAd releases it.
 */
package com.lantavel.colorcam.home;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.listener.PositionListener;
import com.lantavel.colorcam.utils.ConfigValueUtils;

import net.vallara.ads.expressad.ExpressAdView;

import java.util.List;
import java.util.Random;

/**
 * Section adapter for the tab whose id is TabId.FEATURE. It shows a nested RecyclerView of
 * features and, in one configured ad mode, an express ad view.
 */
class HotFeatureSection extends BaseRecyclerAdapter<TabId> {

    private PositionListener dataSource;
    /**
     * Column count, used only when the grid layout is chosen.
     */
    private final int spanCount = 2;
    /**
     * Read once in the constructor; only the value 2.0 enables the ad, and createViewHolder checks
     * the same value.
     */
    private double adMode;
    /**
     * Stays null unless adMode is 2.0; destroyAd relies on this to report whether anything was
     * released.
     */
    private ExpressAdView adView;

    HotFeatureSection(PositionListener dataSource, Context context) {
        this.dataSource = dataSource;
        adMode = ConfigValueUtils.getHomeAdPosition();
        if (adMode == 2.0) {
            adView = new ExpressAdView(context, "HomeMiddle");
        }
    }

    @Override
    protected boolean isForViewType(TabId tab) {
        return tab.getId() == TabId.FEATURE;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        View rootView = LayoutInflater.from(context).inflate(R.layout.home_hot_feature, parent, false);
        final HotFeatureViewHolder holder = new HotFeatureViewHolder(rootView);
        if (adMode == 2.0) {
            FrameLayout container = (FrameLayout) rootView.findViewById(R.id.home_ad_container_hot);
            // The ad is sized to 95% of the screen width by 260 dp and centered; a 1080-pixel-wide
            // screen gives a width of 1026.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (DisplayUtils.getScreenWidth() * 0.95), DisplayUtils.dpToPx(260), Gravity.CENTER);
            // A view can have only one parent, so the single ad instance goes into the first
            // holder created; later holders keep an empty container.
            if (adView.getParent() == null) {
                container.addView(adView, params);
            }
        }

        RecyclerView recyclerView = holder.recyclerView;
        boolean horizontal = context.getResources().getBoolean(R.bool.home_use_horizontal_hot_feature);
        // Horizontal mode pairs a linear layout with CenterSnapHelper; otherwise items flow into a
        // grid of spanCount columns.
        if (horizontal) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            CenterSnapHelper snapHelper = new CenterSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(AppContext.getContext(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
        }
        // Each holder gets its own FeatureAdapter over the shared dataSource, sized by the
        // parent's width at creation time.
        FeatureAdapter adapter = new FeatureAdapter(dataSource, parent.getWidth());
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new HotSectionAdapter.SpaceDecoration(DisplayUtils.dpToPx(2)));

        // The returned holder wraps the same rootView and looks up the same RecyclerView, so it
        // carries the layout manager, adapter and decoration set above.
        return new HotFeatureViewHolder(rootView);
    }

    @Override
    protected void bindViewHolder(TabId tab, RecyclerView.ViewHolder viewHolder, List<Object> paylos, boolean animated, boolean visible) {
        // In grid mode nothing happens; in horizontal mode the title margin and the scroll
        // position are reset on every bind.
        boolean horizontal = AppContext.getContext().getResources().getBoolean(R.bool.home_use_horizontal_hot_feature);
        if (horizontal) {
            HotFeatureViewHolder holder = (HotFeatureViewHolder) viewHolder;
            TextView textView = (TextView) holder.rootView.findViewById(R.id.home_hot_feature_tv);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
            // The left margin is a fixed fraction of the screen width; 1080 pixels gives (int)
            // 40.49 = 40.
            int leftMargin = (int) ((float) displayMetrics.widthPixels * 0.037499994F);
            linearParams.setMargins(leftMargin, 0, 0, 0);
            linearParams.setMarginStart(leftMargin);
            textView.setLayoutParams(linearParams);

            // Each bind picks a new start position from 10 to 10009 and places it leftMargin minus
            // 4 dp from the start edge, so the row's first visible item changes between binds.
            int random = new Random().nextInt(10000);
            LinearLayoutManager holderLayoutManager = (LinearLayoutManager) holder.recyclerView.getLayoutManager();
            if (holderLayoutManager != null) {
                holderLayoutManager.scrollToPositionWithOffset(random + 10, leftMargin - DisplayUtils.dpToPx(4));
            }

        }
    }

    public class HotFeatureViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        View rootView;

        HotFeatureViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            recyclerView = (RecyclerView) itemView.findViewById(R.id.home_hot_feature_rv);
        }
    }

    /**
     * Returns true when an ad view was created and is now destroyed, and false when the ad mode
     * never created one; the field is kept, so later calls also return true.
     */
    boolean destroyAd() {
        if (adView != null) {
            adView.destroy();
            return true;
        }
        return false;
    }
}
