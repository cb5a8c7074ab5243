/*
 * Drives the battery result page transition: bindViews fills in the text, and startAnimations runs
 * the animations, which rely on sizes measured after layout. bindViews shows either the "already
 * optimal" line alone, or the two "finished" lines plus the saved hour and minute text.
 * startAnimations lifts and fades the scanning block once the ball has been laid out. It then
 * picks one of two text animations by alreadyOptimal. Each text animation needs two measured tops,
 * recorded by two separate one-shot layout listeners into shared fields. Both listeners call the
 * same method, and only the call that finds both tops non-zero starts it, so it runs once
 * whichever view is measured last. Both paths end by calling showResultDelayed(500).
 */
package com.tormerio.feature.resultpage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.tormerio.feature.common.SimpleAnimatorListener;
import com.tormerio.feature.common.ViewUtils;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.AnimationHelper;
import com.tormerio.keyboardutils.display.DisplayUtils;

import java.util.List;

import net.vallara.ads.base.AdHolder;
import net.vallara.ads.base.AdInstance;

/**
 * Transition shown on the battery result page.
 */
@SuppressLint("NewApi")
class BatteryResultTransition extends ResultPageCard {

    /**
     * Saved-time texts shown by bindViews; they are applied only when non-empty, otherwise the
     * layout's own text stays.
     */
    private String hourText;
    private String minuteText;
    private boolean alreadyOptimal;

    /**
     * Global top positions in pixels, recorded by layout listeners. A value of 0 means "not
     * measured yet", so a view whose real top is exactly 0 would never count as measured.
     * animateTitleFade and animateTopSlide reset their pair to 0 once they start.
     */
    private float lineOneTop;
    private float lineTwoTop;
    private float descriptionTop;
    private float titleTop;

    /**
     * One interpolator instance shared by the scanning set and both ValueAnimators.
     */
    private AccelerateInterpolator accelerator = new AccelerateInterpolator();

    BatteryResultTransition(ResultPageActivity context, boolean alreadyOptimal, String hourText, String minuteText, PageType pageType, AdHolder acb, List<Object> resultPageSpecs) {
        super();
        this.alreadyOptimal = alreadyOptimal;
        this.hourText = hourText;
        this.minuteText = minuteText;
        init(context, 1, pageType, acb, resultPageSpecs);
        if (acb != null) {
            acb.setAdCallback(new AdHolder.AdCallback() {
                @Override
                public void onAdEvent(AdInstance adBaseInstance) {

                }
            });
        }
    }

    @Override
    protected int layoutResId() {
        return R.layout.result_page_battery_transition;
    }

    @Override
    protected void bindViews(final View rootview) {
        // Null checks let the same binding work when a layout lacks some of these views.
        View done_circle_rl = ViewUtils.findView(rootview, R.id.cleaning_content_rl);
        if (done_circle_rl != null) {
            done_circle_rl.setVisibility(View.VISIBLE);
        }
        View cleaning_ll = ViewUtils.findView(rootview, R.id.cleaning_ll);
        if (cleaning_ll != null) {
            cleaning_ll.setVisibility(View.INVISIBLE);
        }
        View cleaning_ring_iv = ViewUtils.findView(rootview, R.id.cleaning_ring_iv);
        if (cleaning_ring_iv != null) {
            cleaning_ring_iv.setVisibility(View.INVISIBLE);
        }

        View scaning_image = ViewUtils.findView(rootview, R.id.scan_right_symbol_iv);
        if (scaning_image != null) {
            scaning_image.setVisibility(View.VISIBLE);
        }
        View clean_result_result_ll = ViewUtils.findView(rootview, R.id.clean_result_ll);
        if (clean_result_result_ll != null) {
            clean_result_result_ll.setVisibility(View.VISIBLE);
        }

        TextView clean_result_line_one = (TextView) ViewUtils.findView(rootview, R.id.clean_result_description_line_o_tv);
        TextView clean_result_line_two = (TextView) ViewUtils.findView(rootview, R.id.clean_result_description_line_i_tv);
        View save_time_ll = ViewUtils.findView(rootview, R.id.save_time_ll);
        // In the optimal case line two is GONE, so it frees its space, while the save-time block
        // is INVISIBLE and keeps its space.
        if (alreadyOptimal) {
            if (clean_result_line_one != null)
                clean_result_line_one.setText(context.getString(R.string.battery_already_optimal));
            if (clean_result_line_two != null)
                clean_result_line_two.setVisibility(View.GONE);
            if (save_time_ll != null)
                save_time_ll.setVisibility(View.INVISIBLE);
        } else {
            if (clean_result_line_one != null)
                clean_result_line_one.setText(context.getString(R.string.battery_clean_finished_line_o));
            if (clean_result_line_two != null)
                clean_result_line_two.setText(context.getString(R.string.battery_clean_finished_line_i));
            TextView save_time_hour_tv = (TextView) ViewUtils.findView(rootview, R.id.save_hour_time_tv);
            if (save_time_hour_tv != null && !TextUtils.isEmpty(this.hourText)) {
                save_time_hour_tv.setText(
                        this.hourText);
            }

            TextView save_time_minute_tv = (TextView) ViewUtils.findView(rootview, R.id.save_minute_time_tv);
            if (save_time_minute_tv != null && !TextUtils.isEmpty(this.minuteText)) {
                save_time_minute_tv.setText(
                        this.minuteText);
            }
        }
    }

    @Override
    protected void startAnimations(final View rootView) {
        // Unlike bindViews, these lookups are used without null checks, so the layout must contain
        // every one of these ids.
        final View toolbar_space = ViewUtils.findView(rootView, R.id.battery_cleaning_toolbar_space_v);
        final View description_title_ll = ViewUtils.findView(rootView, R.id.description_title_tag_ll);
        final TextView description_line_one = (TextView) ViewUtils.findView(rootView, R.id.clean_result_description_line_o_tv);
        final TextView description_line_two = (TextView) ViewUtils.findView(rootView, R.id.clean_result_description_line_i_tv);
        final TextView description_title = (TextView) ViewUtils.findView(rootView, R.id.description_title_tag_tv);
        final TextView description_content = (TextView) ViewUtils.findView(rootView, R.id.description_content_tag_tv);
        final TextView description_only_title = (TextView) ViewUtils.findView(rootView, R.id.description_only_title_tag_tv);
        final View scanning_rl = ViewUtils.findView(rootView, R.id.scanning_rl);
        final View cleanning_ball = ViewUtils.findView(rootView, R.id.cleaning_ball_iv);
        final View save_time_ll = ViewUtils.findView(rootView, R.id.save_time_ll);

        toolbar_space.setVisibility(View.VISIBLE);

        //green ball picture
        cleanning_ball.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the block run only on the first layout pass;
                // otherwise every relayout would restart the animation.
                cleanning_ball.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scanning_rl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Two separate rect lookups; they read the ball's position after the 50 ms
                        // post, not at layout time.
                        final int cleanBallTop = ViewUtils.getGlobalVisibleRect(cleanning_ball).top;
                        final int cleanBallBottom = ViewUtils.getGlobalVisibleRect(cleanning_ball).bottom;

                        // top plus height equals the ball's global bottom when bottom >= top, e.g.
                        // top 300 and bottom 420 give 420, so the block rises by 420 px.
                        float distance_y = cleanBallTop + Math.abs(cleanBallBottom - cleanBallTop);

                        TranslateAnimation themeAnim = new TranslateAnimation(
                                0f,
                                0,
                                0f,
                                -distance_y

                        );
                        themeAnim.setDuration(350);

                        //alpha
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(350);

                        // The alpha starts 50 ms late and ends at 400 ms, while the translation
                        // ends at 350 ms. Passing true to the set makes both children use the
                        // set's accelerator.
                        alphaAnimation.setStartOffset(50);


                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.addAnimation(themeAnim);
                        animationSet.addAnimation(alphaAnimation);
                        animationSet.setInterpolator(accelerator);
                        animationSet.setAnimationListener(new AnimationHelper.SimpleAnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);
                                // A view Animation does not move the real view, so the block would
                                // reappear in place after the set ends; setting it GONE at the end
                                // keeps it hidden.
                                scanning_rl.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                super.onAnimationEnd(animation);
                                scanning_rl.setVisibility(View.GONE);
                            }
                        });
                        scanning_rl.startAnimation(animationSet);
                    }
                }, 50);
            }
        });

        if (alreadyOptimal) {
            // INVISIBLE keeps the title row's space so the measured positions below stay valid;
            // GONE removes the two-part title texts entirely.
            description_title_ll.setVisibility(View.INVISIBLE);
            description_title.setVisibility(View.GONE);
            description_content.setVisibility(View.GONE);
            description_only_title.setVisibility(View.VISIBLE);

            // Measures line one, the view that will slide up, fade and shrink.
            description_line_one.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    description_line_one.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    lineOneTop = ViewUtils.getGlobalVisibleRect(description_line_one).top;
                    animateTitleFade(description_line_one, description_title_ll, description_only_title);
                }
            });
            // Measures the only-title view, whose top is the slide target for line one.
            description_only_title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    description_only_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    lineTwoTop = ViewUtils.getGlobalVisibleRect(description_only_title).top;
                    animateTitleFade(description_line_one, description_title_ll, description_only_title);
                }
            });
        } else {
            description_title_ll.setVisibility(View.INVISIBLE);
            description_title.setVisibility(View.VISIBLE);
            description_content.setVisibility(View.VISIBLE);
            description_only_title.setVisibility(View.GONE);

            //动画--第一个文本消失
            AlphaAnimation alphAnimation = new AlphaAnimation(1, 0);
            alphAnimation.setDuration(200);
            alphAnimation.setAnimationListener(new AnimationHelper.SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    super.onAnimationStart(animation);
                    description_line_one.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    description_line_one.setVisibility(View.INVISIBLE);
                }
            });
            description_line_one.startAnimation(alphAnimation);

            //动画--滑动到TOP
            description_line_two.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    description_line_two.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    descriptionTop = ViewUtils.getGlobalVisibleRect(description_line_two).top;
                    animateTopSlide(description_line_two, save_time_ll);
                }
            });

            description_title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    description_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    titleTop = ViewUtils.getGlobalVisibleRect(description_title).top;
                    animateTopSlide(description_line_two, save_time_ll);
                }
            });
        }

    }

    /**
     * Slides line two up by the gap between its top and the title's top, and moves the save-time
     * block with it plus an extra margin. The margin grows with progress. Example: distance 200 px
     * and margin 30 px (10 dp at 3x density). At v = -100 the block sits at -100 - 30*100/200 =
     * -115; at the end it sits at -230, so it finishes 10 dp higher than line two.
     */
    private void animateTopSlide(final View slideFrom, final View saveTimeLl) {
        // Runs once both tops are measured
        if (0f != descriptionTop && 0f != titleTop) {
            final int target_save_data_margin = DisplayUtils.dpToPx(10f);
            final float distance = Math.abs(titleTop - descriptionTop);
            // Runs 0 to -distance over 1000 ms; negative values move the views up.
            ValueAnimator sta = ValueAnimator.ofFloat(0, -distance);
            sta.setDuration(1000);
            sta.setInterpolator(accelerator);
            sta.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    slideFrom.setTranslationY(v);
                    saveTimeLl.setTranslationY(
                            v - target_save_data_margin * Math.abs(v) / distance


                    );
                }
            });
            sta.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Called only after the full 1000 ms slide has finished.
                    showResultDelayed(500);
                }
            });
            sta.start();
            // Clears both tops so any later call waits for two new measurements instead of
            // starting a second slide.
            descriptionTop = 0;
            titleTop = 0;

        }
    }

    /**
     * Moves topView up by the gap between lineOneTop and lineTwoTop, while its scale and alpha
     * shrink from 1 to 0. At the same time title_tv fades in.
     */
    private void animateTitleFade(final View topView, final View title_ll, final View title_tv) {
        if (0f != lineOneTop && 0f != lineTwoTop) {
            float distance = Math.abs(lineTwoTop - lineOneTop);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, -distance);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(accelerator);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();

                    // The value is linear in the animated fraction, so realFraction equals 1 -
                    // |v|/distance. Halfway up, the view is at half size and half opacity.
                    float realFraction = 1 - animation.getAnimatedFraction();
                    topView.setTranslationY(v);
                    topView.setScaleX(realFraction);
                    topView.setScaleY(realFraction);
                    topView.setAlpha(realFraction);

                }
            });
            //通过监听器，让元素消失
            valueAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    //最终变化形态
                    topView.setVisibility(View.INVISIBLE);
                    topView.setTranslationY(0);
                    topView.setScaleY(1f);
                    topView.setScaleX(1f);
                    topView.setAlpha(1f);
                    showResultDelayed(500);
                }
            });
            valueAnimator.start();

            // Cleared right after start so a further call cannot launch a second animation.
            lineOneTop = 0f;
            lineTwoTop = 0f;

            // Both title views become visible at once. title_tv's fade starts after a 1000 ms
            // offset, which is when the slide above ends.
            title_ll.setVisibility(View.VISIBLE);
            title_tv.setVisibility(View.VISIBLE);
            //文本淡入
            AlphaAnimation acc = new AlphaAnimation(0, 1);
            acc.setDuration(1000);
            acc.setStartOffset(1000);
            title_tv.startAnimation(acc);
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
