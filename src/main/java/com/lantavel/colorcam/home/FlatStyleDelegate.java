/*
 * Builds the home section for the flat-function tab: a card whose inner RecyclerView shows four
 * large tiles in a four-column grid. createViewHolder inflates the section and pads its grid by
 * fractions of DisplayUtils.screenWidth. Each bind installs a fresh grid manager and
 * FlatFunctionAdapter. The adapter sizes each tile from the screen width, fills it by position,
 * and on a tap reports that tile's action code to the shared PositionListener 200 ms later.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;

import java.util.List;

/**
 * Home tab section for TabId.FLAT_FUNCTION: a four-column grid of large tiles whose sizes are
 * derived from the screen width.
 */
final class FlatStyleDelegate extends BaseRecyclerAdapter<TabId> {

    /**
     * Receives action codes from tile taps; when null, taps do nothing.
     */
    private HomeAdapter.PositionListener listener;

    FlatStyleDelegate(HomeAdapter.PositionListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isForViewType(TabId tabId) {
        return tabId.getId() == TabId.FLAT_FUNCTION;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_function_frag_flat_style, parent, false);
        View rv = rootView.findViewById(R.id.rv_func_items);
        // Side padding is 1/24 of the screen width and top padding is 1/18, with no bottom
        // padding; on a 1080 px wide screen that is 45 px on the left and right and 60 px on top.
        int funcPaddingH = (int) (DisplayUtils.screenWidth * 0.0416666667f);
        int funcPaddingT = (int) (DisplayUtils.screenWidth * 0.0555555556f);
        rv.setPadding(funcPaddingH, funcPaddingT, funcPaddingH, 0);
        return new FunctionListViewHolder(rootView);
    }

    @Override
    protected void bindViewHolder(TabId tabId, RecyclerView.ViewHolder v, List<Object> payloads, boolean contentChanged, boolean itemChanged) {
        RecyclerView recyclerView = ((FunctionListViewHolder) v).recyclerView;
        // A new layout manager and adapter are set on every bind, so the tiles are rebuilt from
        // the arrays each time the section is bound.
        recyclerView.setLayoutManager(new GridLayoutManager(AppContext.context, 4));
        recyclerView.setAdapter(new FlatFunctionAdapter());
    }

    class FlatFunctionAdapter extends RecyclerView.Adapter {

        /**
         * titles, backgrounds, icons and actions are parallel arrays read by the same index, so an
         * entry added to one needs a matching entry at the same position in all four; getItemCount
         * counts titles only.
         */
        private final String[] titles = new String[]{
                AppContext.getInstance().getString(R.string.edit_menu_beauty),
                AppContext.getInstance().getString(R.string.album_menu_action_camera),
                AppContext.getInstance().getString(R.string.home_fragment_subtitle_effects),
                AppContext.getInstance().getString(R.string.home_fragment_subtitle_zodiac)

        };
        private final int[] backgrounds = new int[]{
                R.drawable.home_edit_bg,
                R.drawable.home_camera_bg,
                R.drawable.home_store_bg,
                R.drawable.home_zodiac_bg
        };
        private final int[] icons = new int[]{
                R.drawable.home_edit_icon,
                R.drawable.home_camera_icon,
                R.drawable.home_store_icon,
                R.drawable.home_zodiac_icon
        };
        private final int[] actions = new int[]{
                9,
                8,
                0,
                3
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((FlatItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public FlatItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_func_item_flat_style, parent, false);
            // Tile width is 5/18 of the screen width and height is 1.2 times that, so on a 1080 px
            // screen each tile's content is 300 px wide and 360 px tall. The size is written into
            // ll_content's existing layout params, so it takes effect when the view is laid out.
            int functionItemWidth = (int) (DisplayUtils.screenWidth * 0.2777777778f);
            int functionItemHeight = (int) (functionItemWidth * 1.2f);

            View contentView = rootView.findViewById(R.id.ll_content);

            ViewGroup.LayoutParams functionLayoutParams = contentView.getLayoutParams();
            functionLayoutParams.width = functionItemWidth;
            functionLayoutParams.height = functionItemHeight;

            return new FlatItemViewHolder(rootView);
        }

        public void bindItemViewHolder(FlatItemViewHolder holder, int position) {
            // The index used for all four arrays is the holder's adapter position at bind time,
            // and the click handler keeps that value rather than reading it again on tap.
            final int pos = holder.getAdapterPosition();
            holder.titleView.setText(titles[pos]);
            holder.iconView.setImageResource(icons[pos]);
            holder.contentView.setBackgroundResource(backgrounds[pos]);

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int action = actions[pos];
                    // The listener is called 200 ms after the tap, and the null check runs at that
                    // moment rather than at the tap.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPositionChanged(action);
                            }
                        }
                    }, 200);
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 5 ? 1 : 0;
        }

        class FlatItemViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;
            View contentView;
            View cardView;

            FlatItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv);
                iconView = (ImageView) itemView.findViewById(R.id.civ_func_ic);
                contentView = itemView.findViewById(R.id.ll_content);
                cardView = itemView.findViewById(R.id.card_view);
            }
        }

    }

}
