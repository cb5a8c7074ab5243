/*
 * Builds the home section for the function tab: a margined card whose three-column grid lists six
 * shortcuts. createViewHolder inflates the card, sets its margins and creates the FunctionAdapter
 * that refreshItem later forwards to; bindViewHolder adds nothing. Each shortcut shows a title, an
 * icon and an optional new mark, shrinks on touch and bounces back on release. After a click it
 * waits 200 ms, then reports its action code to the PositionListener. Once the edit shortcut's
 * mark is dismissed, the adapter remembers it, so a later rebind keeps it hidden.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.newmark.NewMarkManager;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home tab section for TabId.FUNCTION. It is a card holding a three-column grid of shortcuts, and
 * each shortcut reports an action code to the listener when tapped.
 */
public final class HomeFunctionDelegate extends BaseRecyclerAdapter<TabId> {

    /**
     * Adapter of the most recently created section holder; it is null until createViewHolder runs,
     * which is why refreshItem checks it.
     */
    private FunctionAdapter adapter;
    private HomeAdapter.PositionListener listener;

    public HomeFunctionDelegate(HomeAdapter.PositionListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isForViewType(TabId tabId) {
        return tabId.getId() == TabId.FUNCTION;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_function_frag, parent, false);

        FunctionListViewHolder holder = new FunctionListViewHolder(rootView);

        RelativeLayout.LayoutParams cardViewLayoutParams = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
        // The cast requires the card's parent in home_function_frag to be a RelativeLayout.
        // Margins are 12 dp on the left and right and 30 dp at the bottom, with none on top.
        cardViewLayoutParams.setMargins(DisplayUtils.getInstance().dpToPx(12), 0, DisplayUtils.getInstance().dpToPx(12), DisplayUtils.getInstance().dpToPx(30));

        RecyclerView recyclerView = holder.recyclerView;
        recyclerView.setLayoutManager(new GridLayoutManager(AppContext.context, 3));
        adapter = new FunctionAdapter();
        recyclerView.setAdapter(adapter);
        return holder;
    }

    /**
     * Rebinds the shortcut whose action code matches, so its new mark is checked again. Does
     * nothing before the section is created or when no shortcut has that code.
     */
    public void refreshItem(int action) {
        if (adapter != null) {
            adapter.refreshItem(action);
        }
    }

    /**
     * Left empty because the grid and its adapter are set up once in createViewHolder and do not
     * use the bound TabId.
     */
    @Override
    protected void bindViewHolder(TabId tabId, RecyclerView.ViewHolder v, List<Object> payloads, boolean contentChanged, boolean itemChanged) {

    }

    /**
     * A zero-length animation with fill-after shrinks the view to 90% about its center at once and
     * holds it there until the next animation on the view replaces it.
     */
    protected void pressDown(View viewToClick) {
        if (viewToClick != null) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.90f, 1.0f, 0.90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(0);
            viewToClick.startAnimation(scaleAnimation);
        }
    }

    /**
     * Grows the view from nothing to full size about its center over 500 ms and keeps the final
     * state; it runs when a new mark is shown.
     */
    private void popIn(View view) {
        if (view != null) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setRepeatCount(0);
            scaleAnimation.setFillAfter(true);
            view.startAnimation(scaleAnimation);
        }
    }


    /**
     * Runs two scales back to back: 90% to 105% over 120 ms, then, from the first animation's end
     * callback, 105% to 100% over 80 ms. Starting at 90% matches the size pressDown leaves, and
     * the 200 ms total equals the click delay, so the listener fires about when the bounce ends.
     */
    protected void bounce(View viewToBounce) {
        if (viewToBounce != null) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.90f, 1.05f, 0.90f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(120);
            final ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation2.setDuration(80);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewToBounce.startAnimation(scaleAnimation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewToBounce.startAnimation(scaleAnimation);
        }
    }


    class FunctionAdapter extends RecyclerView.Adapter {

        private final String effectsTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_effects);
        private final String galleryTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_gallery);
        private final String editTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_edit);
        private final String collageTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_collage);
        private final String beautyTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_beauty);
        private final String cameraTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_camera);

        /**
         * Parallel lists, filled in display order by the constructor and read by the same
         * position; six entries give two rows of three. Each action code appears once, so
         * refreshItem's indexOf maps a code to a single position, e.g. action 5 to position 2, the
         * edit shortcut.
         */
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> icons = new ArrayList<>();
        private final List<Integer> actions = new ArrayList<>();

        // titles whose new mark was dismissed by a click
        private Set<String> clickedMarks = new HashSet<>();


        FunctionAdapter() {
            titles.add(effectsTitle);
            icons.add(R.drawable.home_ic_live_sticker);
            actions.add(0);

            titles.add(beautyTitle);
            icons.add(R.drawable.home_ic_beauty);
            actions.add(9);

            titles.add(editTitle);
            icons.add(R.drawable.home_ic_edit);
            actions.add(5);

            titles.add(collageTitle);
            icons.add(R.drawable.home_ic_collage);
            actions.add(7);

            titles.add(galleryTitle);
            icons.add(R.drawable.home_ic_gallery);
            actions.add(4);

            titles.add(cameraTitle);
            icons.add(R.drawable.home_ic_camera);
            actions.add(8);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((FunctionItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
                recycleItemViewHolder((FunctionItemViewHolder) holder);
        }

        public FunctionItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(AppContext.getInstance()).inflate(R.layout.home_func_item, parent, false);
            return new FunctionItemViewHolder(rootView);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public void bindItemViewHolder(final FunctionItemViewHolder holder, final int position) {
            holder.titleView.setText(titles.get(position));
            holder.iconView.setBackgroundResource(icons.get(position));
            // The effects mark depends only on CameraNewMarkUtil, so it reappears on each rebind
            // while live_sticker elements are reported. The edit mark is also suppressed once its
            // title is in clickedMarks, even if NewMarkManager still reports MENU_EDIT.
            if (TextUtils.equals(effectsTitle, titles.get(position))
                    && CameraNewMarkUtil.hasNewMarkElements("live_sticker")) {
                holder.newMarkView.setVisibility(View.VISIBLE);
                HomeFunctionDelegate.this.popIn(holder.itemView);
            } else if (TextUtils.equals(editTitle, titles.get(position))
                    && !clickedMarks.contains(editTitle)
                    && NewMarkManager.getInstance().hasNewMark("MENU_EDIT")) {
                holder.newMarkView.setVisibility(View.VISIBLE);
                HomeFunctionDelegate.this.popIn(holder.itemView);
            } else {
                // Holders are reused, so the mark must be hidden explicitly when neither case
                // applies.
                holder.newMarkView.setVisibility(View.GONE);
            }

            // position is the bind-time index kept by the lambda. After 200 ms the action code is
            // reported first, then the mark is hidden: the effects mark only if it was showing,
            // and the edit mark only while MENU_EDIT is still reported, with the edit title
            // recorded so rebinding keeps it hidden.
            holder.itemView.setOnClickListener(v -> {
                v.postDelayed(() -> {
                    if (listener != null) {
                        listener.onPositionChanged(actions.get(position));
                    }
                    if (TextUtils.equals(effectsTitle, titles.get(position))
                            && holder.newMarkView.getVisibility() == View.VISIBLE) {
                        holder.newMarkView.setVisibility(View.GONE);
                    } else if (TextUtils.equals(editTitle, titles.get(position))
                            && NewMarkManager.getInstance().hasNewMark("MENU_EDIT")) {
                        holder.newMarkView.setVisibility(View.GONE);
                        clickedMarks.add(editTitle);
                    } else {
                        Logger.log("new mark not appear");
                    }
                }, 200);
            });
            // Returning false leaves the event unconsumed, so the click listener above still
            // receives the tap. Down shrinks the icon; up or cancel bounces it back.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            pressDown(holder.iconView);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            bounce(holder.iconView);
                            break;
                    }
                    return false;
                }
            });

        }

        @Override
        public int getItemCount() {
            return titles.size();
        }

        void refreshItem(int action) {
            if (actions.contains(action)) {
                int position = actions.indexOf(action);
                notifyItemChanged(position);
            }
        }

        public void recycleItemViewHolder(FunctionItemViewHolder holder) {
            // Releases the item view only when it is an AdContainerView, before the base recycle
            // step.
            if (holder.itemView instanceof com.tormerio.keyboardutils.ads.AdContainerView) {
                ((com.tormerio.keyboardutils.ads.AdContainerView) holder.itemView).release();
                Logger.log("Home func ad released");
            }
            super.onViewRecycled(holder);
        }

        class FunctionItemViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;
            ImageView newMarkView;

            public FunctionItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv);
                iconView = (ImageView) itemView.findViewById(R.id.civ_func_ic);
                newMarkView = (ImageView) itemView.findViewById(R.id.civ_func_new_mark_ic);
            }
        }

    }

}
