/*
 * Plays a result card animation in which a circle appears, flashes, and then gives way to the
 * result. startAnimations registers a listener on the circle view. Once the circle reports it is
 * shown, the flash starts 620 ms later. When the flash ends, the circle is hidden, the label title
 * slides and shrinks onto the anchor title's vertical centre, and the result is shown 500 ms
 * later.
 */
package com.tormerio.feature.resultpage;

import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.tormerio.feature.common.ViewUtils;
import com.tormerio.feature.ui.FlashCircleView;
import com.tormerio.keyboardutils.R;

import java.util.List;

import net.vallara.ads.base.AdHolder;

class DoneCircleResultPage extends ResultPageCard {

	DoneCircleResultPage(ResultPageActivity resultActivity, PageType pageType, AdHolder ad,
			List<Object> cards) {
		super.init(resultActivity, 2, pageType, ad, cards);
		if (ad != null) {
			ad.setAdCallback(new AdHolder.AdCallback() {
				@Override
				public void onAdEvent(net.vallara.ads.base.AdInstance adItem) {
				}
			});
		}
	}

	@Override
	protected int layoutResId() {
		return R.layout.result_page_done_circle_transition;
	}
	
	@Override
	protected void bindViews(final View view) {

	}
	
	@Override
	protected void startAnimations(final View view) {
		final FlashCircleView circleView = (FlashCircleView)ViewUtils.findView(view, R.id.done_circle);
		circleView.setViewListener(new FlashCircleView.ViewListener() {
			@Override
			public void onCircleShown() {
				circleView.postDelayed(new Runnable() {
					@Override
					public void run() {
						circleView.startFlash();
					}
				}, 620);
			}

			@Override
			public void onFlashEnd() {
				circleView.setVisibility(View.GONE);

				TextView labelTitle = (TextView)ViewUtils.findView(view, R.id.label_title);
				TextView anchorTitle = (TextView)ViewUtils.findView(view, R.id.anchor_title_tv);
				// One array is reused for both window positions; each Y is read out before the
				// next call overwrites it.
				int[] location0 = new int[2];
				labelTitle.getLocationInWindow(location0);
				int startY = location0[1] + labelTitle.getHeight() / 2;
				anchorTitle.getLocationInWindow(location0);
				// Both centres are in window coordinates, so their difference is the shift needed
				// whatever the parents are; e.g. label centre 400 and anchor centre 150 give
				// translationYBy(-250).
				int endY = location0[1] + anchorTitle.getHeight() / 2;

				Interpolator interpolator = android.support.v4.view.animation.PathInterpolatorCompat.create(.79f, .37f, .28f, 1f);
				labelTitle.animate().translationYBy(endY - startY).scaleX(0.75f).scaleY(0.75f).setDuration(640).setInterpolator(interpolator).start();

				showResultDelayed(500);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
