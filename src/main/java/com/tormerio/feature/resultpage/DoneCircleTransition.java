/*
 * Shows the done circle and carries the title into place. Once the FlashCircleView reports its
 * circle shown, a flash starts 620 ms later. When the flash ends, the circle is hidden.
 * label_title is then moved so its vertical center lands on anchor_title_tv's center while it
 * shrinks to 75%, and showResultDelayed(500) is called. The circle view's listener callbacks set
 * this order; bindViews binds nothing.
 */
package com.tormerio.feature.resultpage;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.tormerio.feature.common.ViewUtils;
import com.tormerio.feature.ui.FlashCircleView;
import com.tormerio.keyboardutils.R;

import java.util.List;

import net.vallara.ads.base.AdHolder;
import net.vallara.ads.base.AdInstance;

/**
 * Transition showing the done circle on the result page.
 */
class DoneCircleTransition extends ResultPageCard {

    DoneCircleTransition(ResultPageActivity context, final PageType pageType, AdHolder acb, List<Object> resultPageSpecs) {
        super();
        super.init(context, 3, pageType, acb, resultPageSpecs);

        if (acb != null) {
            acb.setAdCallback(new AdHolder.AdCallback() {
                @Override
                public void onAdEvent(AdInstance baseInstance) {

                }
            });
        }
    }

    @Override
    protected int layoutResId() {
        return R.layout.result_page_done_circle_transition;
    }

    @Override
    protected void bindViews(View rootview) {

    }

    @Override
    protected void startAnimations(final View rootView) {
        // The cast and the listener assume the layout holds a FlashCircleView with this id.
        final FlashCircleView doneCircle = (FlashCircleView) ViewUtils.findView(rootView, R.id.done_circle);
        doneCircle.setViewListener(new FlashCircleView.ViewListener() {
            @Override
            public void onCircleShown() {
                doneCircle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doneCircle.startFlash();
                    }
                }, 620);
            }

            @Override
            public void onFlashEnd() {
                doneCircle.setVisibility(View.GONE);

                final TextView cleaned_title = (TextView) ViewUtils.findView(rootView, R.id.label_title);
                final TextView final_text_title = (TextView) ViewUtils.findView(rootView, R.id.anchor_title_tv);

                // One array is reused: each getLocationInWindow call overwrites it, so each center
                // is read before the next call.
                final int[] gl = new int[2];
                cleaned_title.getLocationInWindow(gl);
                // These are vertical centers in window coordinates. Example: label top 800, height
                // 60 gives 830; anchor top 300, height 40 gives 320; translationYBy(320 - 830)
                // moves the label up 510 px. Scaling uses the default center pivot, so the centers
                // still line up after shrinking.
                final int finitePos = gl[1] + cleaned_title.getHeight() / 2;

                final_text_title.getLocationInWindow(gl);
                final int endPos = gl[1] + final_text_title.getHeight() / 2;

                // Move the title onto the anchor title while shrinking it
                final Interpolator interpolator = PathInterpolatorCompat.create(0.79f, 0.37f, 0.28f, 1f);
                cleaned_title.animate().translationYBy(endPos - finitePos).scaleX(0.75f).scaleY(0.75f).setDuration(640).setInterpolator(interpolator).start();

                // Called at once, not when the 640 ms move ends, so the two overlap.
                showResultDelayed(500);
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
