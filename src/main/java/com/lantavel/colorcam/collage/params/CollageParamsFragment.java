/*
 * Drives the collage screen's bottom controls, which hold three horizontal lists: templates,
 * aspect ratios and edit actions. onAttach stores the hosting context as all four listeners, and
 * the setup methods pass them to the adapters, so taps on list items go straight to the host. The
 * panelState field records which panel (template or ratio) is current and whether it is hidden
 * behind the edit list. openRatioPanel and closeRatioPanel swap the two panels. dismissPanel and
 * restorePanel hide or bring back the current panel while sliding the edit list in or out.
 * handleBack lets the host route the back key through these same transitions.
 */
package com.lantavel.colorcam.collage.params;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.adapter.PieceAdapter;
import com.lantavel.colorcam.collage.adapter.RatioAdapter;
import com.lantavel.colorcam.collage.adapter.TemplateAdapter;
import com.lantavel.colorcam.collage.logic.EditMenuProvider;
import com.lantavel.colorcam.collage.logic.RatioProvider;
import com.lantavel.colorcam.collage.logic.TemplateLoader;
import com.lantavel.colorcam.collage.model.Template;

import java.util.List;

public class CollageParamsFragment extends Fragment implements View.OnClickListener {

    // Panel states; the *_INVISIBLE states mark the panel hidden while the edit menu is shown.
    private static final int NORMAL = 1;
    private static final int RATIO = 2;
    private static final int TEMPLATE_INVISIBLE = 3;
    private static final int RATIO_INVISIBLE = 4;

    /**
     * All four listeners refer to the same host context object, assigned in onAttach, which runs
     * before onCreateView hands them to the adapters.
     */
    private RatioAdapter.OnRatioSelectedListener ratioChangeListener;
    private TemplateAdapter.OnTemplateSelectedListener templateChangeListener;
    private PieceAdapter.OnPieceClickListener editMenuClickListener;
    private EditMenuCollapseListener collapseListener;

    private View templateLayout;
    private View ratioLayout;
    private View editLayout;
    /**
     * Read from the "photo_count" argument; an absent key yields 0, which is then passed to the
     * template loader.
     */
    private int photoCount;
    /**
     * The last hide and show animations are kept so each can cancel the other if it is still
     * running.
     */
    private AnimatorSet hideAnimator;
    private AnimatorSet showAnimator;
    private TemplateAdapter templateAdapter;
    private TemplateLoader templateLoader;

    /**
     * Starts at NORMAL, meaning the template panel is on screen and no edit list is shown.
     */
    private int panelState = NORMAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoCount = getArguments().getInt("photo_count");
    }

    @Override
    public void onAttach(Context context) {
        // All four interfaces are checked before any cast, so a host missing one fails here with a
        // clear exception instead of a ClassCastException.
        if (!(context instanceof RatioAdapter.OnRatioSelectedListener)
                || !(context instanceof TemplateAdapter.OnTemplateSelectedListener)
                || !(context instanceof PieceAdapter.OnPieceClickListener)
                || !(context instanceof CollageParamsFragment.EditMenuCollapseListener)) {
            throw new UnsupportedOperationException("CollageParamsFragment must attach to context "
                    + "which implement CollageRatioAdapter.OnRatioChangeListener"
                    + " CollageTemplateAdapter.OnTemplateChangeListener"
                    + " CollageEditAdapter.OnCollageMenuClickListener"
                    + " and OnEditMenuCollapseButtonClickListener");
        }
        ratioChangeListener = (RatioAdapter.OnRatioSelectedListener) context;
        templateChangeListener = (TemplateAdapter.OnTemplateSelectedListener) context;
        editMenuClickListener = (PieceAdapter.OnPieceClickListener) context;
        collapseListener = (EditMenuCollapseListener) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container argument is not used and the XML root's
        // layout_* attributes get no parent to apply to.
        View rootView = View.inflate(getActivity(), R.layout.fragment_collage_params, null);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Order matters only in that the listener fields must already be set; onAttach guarantees this
     * before onCreateView calls here.
     */
    private void setupViews(View view) {
        setupTemplateList(view);
        setupRatioList(view);
        setupEditList(view);
    }

    /**
     * Creates the template adapter, makes the ratio button open the ratio panel, and starts
     * template loading for photoCount.
     */
    public void setupTemplateList(View view) {
        templateLayout = view.findViewById(R.id.ll_template_layout);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.template_recycler_view);
        templateAdapter = new TemplateAdapter();
        templateAdapter.setOnTemplateSelectedListener(templateChangeListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(templateAdapter);

        View ratioButton = view.findViewById(R.id.rl_ratio_button);
        ratioButton.setOnClickListener(this);

        templateLoader = new TemplateLoader();
        templateLoader.loadTemplates(photoCount, new TemplateLoader.TemplateLoadListener() {
            @Override
            public void onTemplatesLoaded(List<Template> templates) {
                // A null or empty result leaves the adapter as it was.
                if (templates != null && !templates.isEmpty()){
                    updateTemplates(templates);
                }
            }
        });
    }

    /**
     * The ratio list is filled at once from RatioProvider, and its collapse button returns to the
     * template panel.
     */
    public void setupRatioList(View view) {
        ratioLayout = view.findViewById(R.id.ll_ratio_layout);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.ratio_recycler_view);
        RatioAdapter adapter = new RatioAdapter();
        adapter.setRatios(RatioProvider.getRatios());
        adapter.setOnRatioSelectedListener(ratioChangeListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        View ratioCollapseButton = view.findViewById(R.id.iv_ratio_collapse_button);
        ratioCollapseButton.setOnClickListener(this);
    }

    /**
     * The edit list is filled from EditMenuProvider; editLayout is slid in by dismissPanel and
     * slid out and set GONE by restorePanel.
     */
    public void setupEditList(View view) {
        editLayout = view.findViewById(R.id.ll_edit_layout);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.edit_recycler_view);
        PieceAdapter adapter = new PieceAdapter();
        adapter.setPieces(EditMenuProvider.getItems());
        adapter.setOnPieceClickListener(editMenuClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        View editCollapseButton = view.findViewById(R.id.iv_edit_collapse_button);
        editCollapseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only these three views have this fragment as their click listener, so other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.iv_edit_collapse_button:
                collapseEditMenu();
                break;
            case R.id.iv_ratio_collapse_button:
                closeRatioPanel();
                break;
            case R.id.rl_ratio_button:
                openRatioPanel();
                break;
        }
    }

    /**
     * The hidden panel is brought back first, then the host is told; if nothing is hidden,
     * restorePanel does nothing but the host is still notified.
     */
    private void collapseEditMenu() {
        restorePanel();
        if (collapseListener != null) {
            collapseListener.onCollapse();
        }
    }

    private void updateTemplates(List<Template> templates) {
        if (templateAdapter != null) {
            // The whole list is redrawn because the new list replaces the old one outright.
            templateAdapter.setTemplates(templates);
            templateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is told to stop so its callback is not left pending once the fragment is
        // gone.
        if (templateLoader != null) {
            templateLoader.cancelLoading();
        }
    }

    /**
     * Returns true when the back press was consumed. For example, in RATIO_INVISIBLE the first
     * back restores the ratio panel (state RATIO), the second closes it (NORMAL), and the third
     * returns false so the host handles it.
     */
    public boolean handleBack() {
        boolean isHandled = true;
        switch (panelState) {
            case RATIO:
                closeRatioPanel();
                break;
            case TEMPLATE_INVISIBLE:
            case RATIO_INVISIBLE:
                collapseEditMenu();
                break;
            default:
                isHandled = false;
        }
        return isHandled;
    }

    /**
     * The template panel shrinks to 70% and fades out over 200 ms while the ratio panel slides up
     * from below, starting 66 ms later.
     */
    private void openRatioPanel() {
        AnimatorSet animChange = new AnimatorSet();
        AnimatorSet animPanel = new AnimatorSet();
        ObjectAnimator animPanelX = ObjectAnimator.ofFloat(templateLayout, "scaleX", 1, 0.7f);
        ObjectAnimator animPanelY = ObjectAnimator.ofFloat(templateLayout, "scaleY", 1, 0.7f);
        ObjectAnimator animFade = ObjectAnimator.ofFloat(templateLayout, "alpha", 1, 0);

        animPanel.setDuration(200);
        animPanel.playTogether(animPanelX, animPanelY, animFade);
        animPanel.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // panelState is set to RATIO right after the animation starts, so this normally
                // hides the templates. If closeRatioPanel runs before the end, the state is NORMAL
                // again and the template layout stays visible.
                if (panelState != NORMAL) {
                    templateLayout.setVisibility(View.GONE);
                }
            }
        });

        // A panel that has never been laid out reports height 0; measure(0, 0) uses UNSPECIFIED
        // specs to get its natural height as the slide distance.
        if (ratioLayout.getMeasuredHeight() == 0) {
            ratioLayout.measure(0, 0);
        }
        // With a measured height of 120, bottomMargin moves from -120 (fully below the parent's
        // bottom edge) to 0 (fully shown). The cast assumes ratioLayout sits in a FrameLayout.
        ValueAnimator animEditList = ValueAnimator.ofInt(ratioLayout.getMeasuredHeight(), 0);
        animEditList.setDuration(200);
        animEditList.setStartDelay(66);
        animEditList.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ratioLayout.getLayoutParams();
                layoutParams.bottomMargin = -value;
                ratioLayout.setLayoutParams(layoutParams);
            }
        });
        animEditList.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The panel becomes visible only when the delayed slide begins.
                ratioLayout.setVisibility(View.VISIBLE);
            }
        });

        // An interpolator set on the outer set applies to both child animations.
        animChange.setInterpolator(new DecelerateInterpolator());
        animChange.playTogether(animPanel, animEditList);
        animChange.start();
        panelState = RATIO;
    }

    /**
     * This reverses openRatioPanel: the ratio panel slides down at once, and the templates grow
     * and fade back in 66 ms later.
     */
    private void closeRatioPanel() {
        AnimatorSet animChange = new AnimatorSet();
        AnimatorSet animClose = new AnimatorSet();
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(templateLayout, "scaleX", 0.7f, 1);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(templateLayout, "scaleY", 0.7f, 1);
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(templateLayout, "alpha", 0, 1);

        animClose.setDuration(200);
        animClose.setStartDelay(66);
        animClose.playTogether(animScaleX, animScaleY, animFadeIn);
        animClose.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                templateLayout.setVisibility(View.VISIBLE);
            }
        });

        // This reuses the height measured when the panel was opened; no fallback measure is done
        // here.
        ValueAnimator anim = ValueAnimator.ofInt(0, ratioLayout.getMeasuredHeight());
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ratioLayout.getLayoutParams();
                layoutParams.bottomMargin = -value;
                ratioLayout.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // If the ratio panel was reopened before this slide ended, the state is RATIO
                // again and the panel must stay visible.
                if (panelState != RATIO) {
                    ratioLayout.setVisibility(View.GONE);
                }
            }
        });

        animChange.setInterpolator(new DecelerateInterpolator());
        animChange.playTogether(animClose, anim);
        animChange.start();
        panelState = NORMAL;
    }

    /**
     * getPanelToShow moves the state from a hidden state back to its shown state. It returns null
     * in NORMAL or RATIO, so repeated calls are harmless.
     */
    public void restorePanel() {
        final View view = getPanelToShow();
        if (view == null) {
            return;
        }

        // A running hide is cancelled so the two animations do not drive the same views at once.
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        showAnimator = new AnimatorSet();
        AnimatorSet animGroupIn = new AnimatorSet();
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.7f, 1);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.7f, 1);
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animGroupIn.setDuration(200);
        animGroupIn.setStartDelay(66);
        animGroupIn.playTogether(animScaleX, animScaleY, animFadeIn);

        animGroupIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }
        });

        // The edit list slides from margin 0 to minus its height and is then set GONE every time,
        // unlike the panels, whose end handlers check state.
        ValueAnimator anim = ValueAnimator.ofInt(0, editLayout.getMeasuredHeight());
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editLayout.getLayoutParams();
                layoutParams.bottomMargin = -value;
                editLayout.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                editLayout.setVisibility(View.GONE);
            }
        });

        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.playTogether(animGroupIn, anim);
        showAnimator.start();
    }

    /**
     * This mirrors restorePanel: the current panel shrinks and fades out while the edit list
     * slides up 66 ms later. It returns early in either hidden state, so a second call does
     * nothing.
     */
    public void dismissPanel() {
        final View view = getPanelToHide();
        if (view == null) {
            return;
        }

        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        hideAnimator = new AnimatorSet();
        AnimatorSet animGroupOut = new AnimatorSet();
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.7f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.7f);
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        animGroupOut.setDuration(200);
        animGroupOut.playTogether(animScaleX, animScaleY, animFadeOut);

        animGroupOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });

        // This uses the same fallback as the ratio panel, so the first slide-in has a real
        // distance instead of 0.
        if (editLayout.getMeasuredHeight() == 0) {
            editLayout.measure(0, 0);
        }
        // The margin goes from minus the height to 0, bringing the edit list fully into view.
        ValueAnimator anim = ValueAnimator.ofInt(editLayout.getMeasuredHeight(), 0);
        anim.setDuration(200);
        anim.setStartDelay(66);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editLayout.getLayoutParams();
                layoutParams.bottomMargin = -value;
                editLayout.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                editLayout.setVisibility(View.VISIBLE);
            }
        });

        hideAnimator.setInterpolator(new DecelerateInterpolator());
        hideAnimator.playTogether(animGroupOut, anim);
        hideAnimator.start();
    }

    /**
     * This changes panelState as well as returning a view, so each call commits the transition;
     * dismissPanel relies on this and must animate the returned view. In TEMPLATE_INVISIBLE or
     * RATIO_INVISIBLE the state is left unchanged and null is returned.
     */
    public View getPanelToHide() {
        View panelView = null;
        if (panelState == NORMAL) {
            panelState = TEMPLATE_INVISIBLE;
            panelView = templateLayout;
        } else if (panelState == RATIO) {
            panelState = RATIO_INVISIBLE;
            panelView = ratioLayout;
        }
        return panelView;
    }

    /**
     * This is the inverse of getPanelToHide: the hidden state maps back to NORMAL or RATIO along
     * with its layout, and any other state yields null and no change.
     */
    public View getPanelToShow() {
        View panelView = null;
        if (panelState == TEMPLATE_INVISIBLE) {
            panelState = NORMAL;
            panelView = templateLayout;
        } else if (panelState == RATIO_INVISIBLE) {
            panelState = RATIO;
            panelView = ratioLayout;
        }
        return panelView;
    }

    /**
     * The host gets this after the edit collapse button or a back press has closed the edit list
     * and started restoring the panel.
     */
    public interface EditMenuCollapseListener {
        void onCollapse();
    }
}
