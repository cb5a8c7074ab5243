/*
 * Handles the home list row for TabId ID_4, whose view is itself a two-span grid of MaterialInfo
 * items, shown horizontally or vertically by a nested HotItemAdapter. createViewHolder builds that
 * nested adapter and stores it, so clickListener has to be set before then. The attach, detach,
 * stopLoading and refresh calls all act on the stored adapter. Binding does not rebuild anything;
 * it only asks the nested adapter to redraw its items.
 */
package com.lantavel.colorcam.home;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.listener.FinishListener;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter;

import java.util.List;

class HotSectionAdapter extends BaseRecyclerAdapter<TabId> {
    private List<MaterialInfo> items;
    private FinishListener tracker;
    private Activity activity;
    /**
     * Copied into the nested adapter when the holder is created; assigning it afterwards does not
     * change what that adapter holds.
     */
    HomeAdapter.ValueListener clickListener;
    private HomeAdapter.StateListener actionListener;
    private LiveStickerAdapter.LiveStickerListener downloader;
    /**
     * Null until createViewHolder runs, and replaced each time a new holder is created.
     */
    private HotItemAdapter stickerAdapter;

    HotSectionAdapter(Activity activity, List<MaterialInfo> items, HomeAdapter.StateListener actionListener,
                      LiveStickerAdapter.LiveStickerListener downloader, FinishListener tracker) {
        this.items = items;
        this.activity = activity;
        this.actionListener = actionListener;
        this.downloader = downloader;
        this.tracker = tracker;
    }

    @Override
    protected boolean isForViewType(TabId type) {
        return type.getId() == TabId.ID_4;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.home_hot_frag, parent, false);
        // The inflated layout's root has to be a RecyclerView, or this cast throws
        // ClassCastException.
        RecyclerView rv = (RecyclerView) view;
        // The boolean resource picks the layout. When it is true, the grid has 2 rows with
        // horizontal orientation plus HomeSnapHelper; otherwise it has 2 columns scrolling
        // vertically.
        if (com.tormerio.app.framework.AppContext.getContext().getResources().getBoolean(R.bool.home_use_horizontal_new_hot_feature)) {
            rv.setLayoutManager(new GridLayoutManager(com.tormerio.app.framework.AppContext.getContext(), 2, GridLayoutManager.HORIZONTAL, false));
            new HomeSnapHelper().attachToRecyclerView(rv);
        } else {
            rv.setLayoutManager(new GridLayoutManager(com.tormerio.app.framework.AppContext.getContext(), 2));
        }
        stickerAdapter = new HotItemAdapter(activity, items, actionListener, downloader, tracker, parent.getWidth());
        stickerAdapter.adapterListener = clickListener;
        rv.setAdapter(stickerAdapter);
        // 2 dp on every side puts 4 dp between neighbouring items.
        rv.addItemDecoration(new SpaceDecoration(com.tormerio.keyboardutils.display.DisplayUtils.dpToPx(2)));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected void bindViewHolder(TabId position, RecyclerView.ViewHolder holder,
                                  List<Object> payloads, boolean visible, boolean frontPage) {
        RecyclerView recyclerView = (RecyclerView) holder.itemView;
        // Reuses the nested adapter already attached and marks positions 0 to items.size() - 1 as
        // changed; the payloads are not forwarded.
        recyclerView.getAdapter().notifyItemRangeChanged(0, items.size());
    }

    @Override
    protected void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // No null check is needed here, because a holder exists only after createViewHolder has
        // set stickerAdapter.
        stickerAdapter.registerListeners();
    }

    @Override
    protected void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        stickerAdapter.unregisterListeners();
    }

    void stopLoading() {
        // stopLoading can run before any holder exists, so stickerAdapter may still be null.
        if (stickerAdapter != null) {
            stickerAdapter.unregisterListeners();
        }
    }

    void setItems(List<MaterialInfo> items) {
        // Only this adapter's field is replaced; bindViewHolder then uses the new list's size for
        // its change range.
        this.items = items;
    }

    public void refresh() {
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
        }
    }

    public static class SpaceDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        SpaceDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                      RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }
}
