/*
 * Each bind puts a fresh SimpleFunctionAdapter into the section's grid and wires its camera button
 * to report action code 8 to the PositionListener at once. Grid shortcuts report their codes 200
 * ms after a click instead. Shortcuts shrink on touch and bounce back on release, using the same
 * scale animations as HomeFunctionDelegate. A mark hidden by a click is not remembered, so it
 * comes back on a rebind while CameraNewMarkUtil still reports new elements.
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
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.utils.AutoPilotUtils;
import com.lantavel.colorcam.utils.CameraNewMarkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Claims the same TabId.FUNCTION section as HomeFunctionDelegate. It shows a separate camera
 * button plus a three-column grid of edit, collage and effects.
 */
public final class SimpleStyleDelegate extends BaseRecyclerAdapter<TabId> {

	/**
	 * Receives action codes from both the camera button and the grid shortcuts.
	 */
	private HomeAdapter.PositionListener listener;

	SimpleStyleDelegate(HomeAdapter.PositionListener listener) {
		this.listener = listener;
	}

	@Override
	protected boolean isForViewType(TabId tabId) {
		return tabId.getId() == TabId.FUNCTION;
	}

	@Override
	protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_function_frag_simple_style, parent, false);
		// Wiring is left to bindViewHolder, which sets up the grid and the camera click each time
		// the holder is bound.
		return new CameraViewHolder(rootView);
	}

	@Override
	protected void bindViewHolder(TabId tabId, RecyclerView.ViewHolder v, List<Object> payloads, boolean contentChanged, boolean itemChanged) {
		CameraViewHolder cameraViewHolder = (CameraViewHolder) v;
		RecyclerView recyclerView = cameraViewHolder.recyclerView;

		recyclerView.setLayoutManager(new GridLayoutManager(AppContext.context, 3));
		recyclerView.setAdapter(new SimpleFunctionAdapter());

		// The camera button reports its code directly, without the 200 ms delay the grid shortcuts
		// use.
		cameraViewHolder.cameraView.setOnClickListener(v1 -> listener.onPositionChanged(8));
	}

	/**
	 * Shrinks the view to 90% about its center instantly and holds it, which gives bounce its 90%
	 * starting size.
	 */
	private void pressDown(View viewToClick) {
		if (viewToClick != null) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.90f, 1.0f, 0.90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setDuration(0);
			viewToClick.startAnimation(scaleAnimation);
		}
	}

	/**
	 * Scales the view up from zero to full size over 500 ms and keeps the end state; it runs on a
	 * shortcut whose new mark becomes visible.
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
	 * Chains 90% to 105% over 120 ms with 105% to 100% over 80 ms, for 200 ms in all; the second
	 * animation starts from the first's end callback.
	 */
	private void bounce(View viewToBounce) {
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

	class SimpleFunctionAdapter extends RecyclerView.Adapter {

		private final String effectsTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_effects);
		private final String stickerTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_sticker);
		private final String filterTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_filter);
		private final String editTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_edit);
		private final String collageTitle = AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_collage);

		/**
		 * Parallel lists indexed by grid position and filled in the constructor: edit (5), collage
		 * (7), effects (0). Adding a shortcut needs an entry in all three at the same index.
		 */
		private final List<String> titles = new ArrayList<>();
		private final List<Integer> icons = new ArrayList<>();
		private final List<Integer> actions = new ArrayList<>();


		SimpleFunctionAdapter() {
			titles.add(editTitle);
			icons.add(R.drawable.home_ic_edit);
			actions.add(5);

			titles.add(collageTitle);
			icons.add(R.drawable.home_ic_collage);
			actions.add(7);


			titles.add(effectsTitle);
			icons.add(R.drawable.home_ic_live_sticker);
			actions.add(0);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItemViewHolder((SimpleItemViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}


		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			recycleItemViewHolder((SimpleItemViewHolder) holder);
		}

		public SimpleItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View rootView = LayoutInflater.from(AppContext.getInstance()).inflate(R.layout.home_func_item, parent, false);
			return new SimpleItemViewHolder(rootView);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public void bindItemViewHolder(final SimpleItemViewHolder holder, final int position) {
			// Only the displayed text is replaced here. AutoPilotUtils.withDefault may supply a
			// name for the effects shortcut, falling back to the effects string. The titles list
			// keeps the resource string, so the new-mark and click checks below still match
			// effectsTitle.
			String original = titles.get(position);
			String title = TextUtils.equals(original, effectsTitle)
					? AutoPilotUtils.withDefault("topic-1510646920296", "name", AppContext.getInstance().getResources().getString(R.string.home_fragment_subtitle_effects))
					: original;
			holder.titleView.setText(title);
			holder.iconView.setBackgroundResource(icons.get(position));
			// Each case shows the mark when CameraNewMarkUtil reports new elements of the matching
			// kind; the else branch hides it because holders are reused.
			if (TextUtils.equals(stickerTitle, titles.get(position))
					&& CameraNewMarkUtil.hasNewMarkElements("sticker")) {
				holder.newMarkView.setVisibility(View.VISIBLE);
				popIn(holder.itemView);
			} else if (TextUtils.equals(filterTitle, titles.get(position))
					&& CameraNewMarkUtil.hasNewMarkElements("filter")) {
				holder.newMarkView.setVisibility(View.VISIBLE);
				popIn(holder.itemView);
			} else if (TextUtils.equals(effectsTitle, titles.get(position))
					&& CameraNewMarkUtil.hasNewMarkElements("live_sticker")) {
				holder.newMarkView.setVisibility(View.VISIBLE);
				popIn(holder.itemView);
			} else {
				holder.newMarkView.setVisibility(View.GONE);
			}

			// After 200 ms the action code for the bind-time position is reported, then a visible
			// mark on the matching shortcut is hidden. Nothing records the dismissal, so a later
			// bind decides again from CameraNewMarkUtil.
			holder.itemView.setOnClickListener(v -> {
				v.postDelayed(() -> {
					if (listener != null) {
						listener.onPositionChanged(actions.get(position));
					}
					if (TextUtils.equals(stickerTitle, titles.get(position))
							&& holder.newMarkView.getVisibility() == View.VISIBLE) {
						holder.newMarkView.setVisibility(View.GONE);
					} else if (TextUtils.equals(filterTitle, titles.get(position))
							&& holder.newMarkView.getVisibility() == View.VISIBLE) {
						holder.newMarkView.setVisibility(View.GONE);
					} else if (TextUtils.equals(effectsTitle, titles.get(position))
							&& holder.newMarkView.getVisibility() == View.VISIBLE) {
						holder.newMarkView.setVisibility(View.GONE);
					} else {
						Logger.log("new mark not appear");
					}
				}, 200);
			});
			// Returns false so the click listener still gets the tap. Down shrinks the icon; up or
			// cancel bounces it back to full size.
			holder.itemView.setOnTouchListener((v, event) -> {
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
			});
		}

		@Override
		public int getItemCount() {
			return titles.size();
		}

		public void recycleItemViewHolder(SimpleItemViewHolder holder) {
			// Releases the item view only if it is an AdContainerView, then runs the base recycle
			// step.
			if (holder.itemView instanceof com.tormerio.keyboardutils.ads.AdContainerView) {
				((com.tormerio.keyboardutils.ads.AdContainerView) holder.itemView).release();
				Logger.log("Home func ad released");
			}
			super.onViewRecycled(holder);
		}


		class SimpleItemViewHolder extends RecyclerView.ViewHolder {

			TextView titleView;
			ImageView iconView;
			ImageView newMarkView;

			SimpleItemViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.tv);
				iconView = (ImageView) itemView.findViewById(R.id.civ_func_ic);
				newMarkView = (ImageView) itemView.findViewById(R.id.civ_func_new_mark_ic);
			}
		}

	}

	final class CameraViewHolder extends RecyclerView.ViewHolder {

		/**
		 * The rv_func_items grid and the camera_imageview button of the simple-style section, each
		 * looked up once per holder.
		 */
		RecyclerView recyclerView;
		ImageView cameraView;

		CameraViewHolder(View itemView) {
			super(itemView);

			recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_func_items);
			cameraView = (ImageView) itemView.findViewById(R.id.camera_imageview);
		}
	}

}
