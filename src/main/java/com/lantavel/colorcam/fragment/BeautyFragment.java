/*
 * Hosts the beauty settings panel: a ViewPager of level pages plus three tab buttons, of which
 * only the skin tab is left visible. Tab clicks move the pager, and page selection recolors the
 * tabs, so the page and the highlighted tab stay in step. Index events from child pages arrive
 * through the IndexListener methods and are forwarded unchanged to the parent fragment when it
 * implements IndexListener. The initial levels travel in the argument bundle; only the skin level
 * is kept, and it is handed to the pager adapter.
 */
package com.lantavel.colorcam.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BeautyLevelPagerAdapter;
import com.lantavel.colorcam.listener.IndexListener;

public class BeautyFragment extends AnimatedFragment implements IndexListener {
    private PercentRelativeLayout enlargeButton, faceLiftButton, skinButton;
    private ImageView enlargeIcon, faceLiftIcon, skinIcon;
    private TextView enlargeText, faceLiftText, skinText;
    private ViewPager viewPager;

    private int[] skinLevel;
    private IndexListener listener; // selected level changed, inform parent fragment

    /**
     * Stores the three initial levels in the arguments so they survive recreation; onCreate reads
     * them back under the same keys, defaulting to 0.
     */
    public static BeautyFragment newInstance(int eyeEnlargeInitialLevel, int faceLiftInitialLevel, int skinInitialLevel) {
        BeautyFragment fragment = new BeautyFragment();
        Bundle args = new Bundle();
        args.putInt("eye_enlarge_initial_level", eyeEnlargeInitialLevel);
        args.putInt("face_lift_initial_level", faceLiftInitialLevel);
        args.putInt("skin_initial_level", skinInitialLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getInt("eye_enlarge_initial_level", 0);
        getArguments().getInt("face_lift_initial_level", 0);
        // The adapter takes an int array, so the skin level goes in as a single element.
        skinLevel = new int[]{getArguments().getInt("skin_initial_level", 0)};

        // The parent is read here, after attach, so getParentFragment is already set; a parent
        // that is not an IndexListener leaves listener null and forwarded events are dropped.
        if (getParentFragment() instanceof IndexListener) {
            listener = (IndexListener) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beauty_level, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        // Cleared so no events reach the parent once this fragment is detached.
        listener = null;
        super.onDetach();
    }

    /**
     * Called by child pages; the index passes through as is, with no bounds check here.
     */
    @Override
    public void onIndexSelected(int index) {
        // pass to parent fragment
        if (listener != null) {
            (listener).onIndexSelected(index);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        if (listener != null) {
            (listener).onIndexChanged(index);
        }
    }

    @Override
    public void onIndexRemoved(int index) {
        if (listener != null) {
            (listener).onIndexRemoved(index);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        // Returning true consumes every touch on the panel background so it does not fall through
        // to views underneath.
        view.setOnTouchListener((View v, MotionEvent m) -> true);

        enlargeButton = (PercentRelativeLayout) view.findViewById(R.id.beauty_enlarge_button);
        faceLiftButton = (PercentRelativeLayout) view.findViewById(R.id.beauty_face_lift_button);
        skinButton = (PercentRelativeLayout) view.findViewById(R.id.beauty_face_skin_button);
        enlargeButton.setOnClickListener(tabClickListener);
        faceLiftButton.setOnClickListener(tabClickListener);
        skinButton.setOnClickListener(tabClickListener);
        enlargeIcon = (ImageView) view.findViewById(R.id.beauty_enlarge_icon);
        faceLiftIcon = (ImageView) view.findViewById(R.id.beauty_face_lift_icon);
        skinIcon = (ImageView) view.findViewById(R.id.beauty_skin_icon);
        enlargeText = (TextView) view.findViewById(R.id.beauty_enlarge_text);
        faceLiftText = (TextView) view.findViewById(R.id.beauty_face_lift_text);
        skinText = (TextView) view.findViewById(R.id.beauty_skin_text);
        viewPager = (ViewPager) view.findViewById(R.id.beauty_view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The child fragment manager makes the pages nested children of this fragment, so a page's
        // getParentFragment returns this one.
        BeautyLevelPagerAdapter adapter = new BeautyLevelPagerAdapter(getChildFragmentManager(), skinLevel);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on either side of the current one alive, so their views and
        // level selections are not destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // The pager starts on page 0, so the skin tab is highlighted first; the page listener only
        // fires on later changes.
        updateTabColors(0);
        adapter.notifyDataSetChanged();

        // Reduces the panel to the skin tab alone. It runs after updateTabColors(0), so the skin
        // text ends up white with the beauty level label, and a later page selection recolors it
        // again.
        skinButton.setGravity(Gravity.CENTER);
        skinText.setGravity(Gravity.CENTER);
        enlargeButton.setVisibility(View.GONE);
        faceLiftButton.setVisibility(View.GONE);
        skinIcon.setVisibility(View.GONE);
        skinText.setTextColor(Color.WHITE);
        skinText.setText(com.tormerio.app.framework.AppContext.getContext().getResources().getString(R.string.camera_beauty_level));
    }

    /**
     * listen to tab click
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // viewPager is null until bindViews assigns it. Skin opens page 0, enlarge page 1 and
            // face lift page 2, which matches the colors in updateTabColors.
            if (viewPager != null) {
                if (v == enlargeButton) {
                    viewPager.setCurrentItem(1);
                } else if (v == faceLiftButton) {
                    viewPager.setCurrentItem(2);
                } else if (v == skinButton) {
                    viewPager.setCurrentItem(0);
                } else {
                    Logger.debug("not handle");
                }
            }
        }
    };

    /**
     * For positions 0 to 2 (0 skin, 1 enlarge, 2 face lift), exactly one tab gets the accent color
     * and the rest turn white; any other position only logs and leaves the colors unchanged.
     */
    private void updateTabColors(int position) {
        switch (position) {
            case 0:
                enlargeIcon.setColorFilter(Color.WHITE);
                enlargeText.setTextColor(Color.WHITE);
                faceLiftIcon.setColorFilter(Color.WHITE);
                faceLiftText.setTextColor(Color.WHITE);
                skinIcon.setColorFilter(getContext().getResources().getColor(R.color.colorAccent));
                skinText.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                break;
            case 1:
                enlargeIcon.setColorFilter(getContext().getResources().getColor(R.color.colorAccent));
                enlargeText.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                faceLiftIcon.setColorFilter(Color.WHITE);
                faceLiftText.setTextColor(Color.WHITE);
                skinIcon.setColorFilter(Color.WHITE);
                skinText.setTextColor(Color.WHITE);
                break;
            case 2:
                enlargeIcon.setColorFilter(Color.WHITE);
                enlargeText.setTextColor(Color.WHITE);
                faceLiftIcon.setColorFilter(getContext().getResources().getColor(R.color.colorAccent));
                faceLiftText.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                skinIcon.setColorFilter(Color.WHITE);
                skinText.setTextColor(Color.WHITE);
                break;
            default:
                Logger.debug("wrong position");
        }
    }
}
