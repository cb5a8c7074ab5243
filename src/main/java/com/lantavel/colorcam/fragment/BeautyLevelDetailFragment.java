/*
 * Builds one row of six equal square level buttons sized from the screen width: the clear-effect
 * icon for level 0 and numbered text buttons for 1 to 5. A tap marks that button selected and
 * reports the level to the parent fragment through one of the IndexListener methods, chosen by
 * beautyType. The initial selection comes from the arguments, and levelViews holds the buttons by
 * level so the selection can be redrawn.
 */
package com.lantavel.colorcam.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.commons.utils.Logger;
import com.tormerio.feature.common.DrawableUtils;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.listener.IndexListener;

import java.util.ArrayList;
import java.util.List;

/**
 * shows the selectable levels for one beauty type
 */
public class BeautyLevelDetailFragment extends Fragment {
    private View rootView;
    private IndexListener listener; // level changed listener
    private LinearLayout levelContainer;
    /**
     * Chooses which IndexListener callback a level tap triggers; see onLevelSelected.
     */
    private int beautyType; // type of beauty being showed
    private int initialLevel; // user preference
    private int levelCount;
    /**
     * Buttons in level order, so index i is level i; rebuilt with each view.
     */
    private List<View> levelViews = new ArrayList<>();

    public static BeautyLevelDetailFragment newInstance(int beautyType, int initialLevel) {
        BeautyLevelDetailFragment fragment = new BeautyLevelDetailFragment();
        Bundle args = new Bundle();
        args.putInt("beauty_type", beautyType);
        args.putInt("initial_level", initialLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            beautyType = getArguments().getInt("beauty_type", 0);
            initialLevel = getArguments().getInt("initial_level", 0);
            Logger.debug("beautyType = " + beautyType + " initialLevel = " + initialLevel);
        }

        // Fixed at six levels, 0 to 5, regardless of the arguments.
        levelCount = 6;

        if (getParentFragment() instanceof IndexListener) {
            listener = (IndexListener) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same instance, so stale buttons are dropped before
        // new ones are added; otherwise the indices would no longer match the levels.
        levelViews.clear();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_beauty_level_detail, container, false);

        levelContainer = (LinearLayout) rootView.findViewById(R.id.beauty_level_view);

        // cascade layout change according to screen width
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int rootWidth = size.x;
        int buttonMargin = (int) getActivity().getResources().getDimension(R.dimen.sticker_tab_margin_left);
        // Each button gets an equal share of the width left after both side margins of all six are
        // taken out. For a 1080 px screen and 8 px margin, (1080 - 6 * 2 * 8) / 6 = 164 px, and 6
        // * (164 + 16) = 1080 fills the row exactly.
        int buttonSize = (rootWidth - levelCount * 2 * buttonMargin) / levelCount;
        for (int i = 0; i < levelCount; i++) {
            // Level 0 shows the clear-effect icon; the others show their level number.
            if (i == 0) {
                ImageView iv = new ImageView(getContext());
                int padding = DisplayUtils.dpToPx(5);
                iv.setPadding(padding, padding, padding, padding);
                iv.setImageDrawable(DrawableUtils.getVectorDrawable(getContext(), R.drawable.beauty_clear_effect_icon));
                iv.setBackgroundResource(R.drawable.beauty_button_bg_selector);
                // This second call replaces the background set just above, so the sweetie selector
                // is the one in use; the same holds for the text buttons.
                iv.setBackgroundResource(R.drawable.beauty_button_bg_selector_sweetie);
                // Copied into a final local so each click listener keeps its own level rather than
                // the loop variable.
                final int level = i;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLevelSelected(level);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                params.rightMargin = buttonMargin;
                params.leftMargin = buttonMargin;
                params.gravity = Gravity.CENTER;
                levelContainer.addView(iv, params);
                levelViews.add(iv);
            } else {
                TextView tv = new TextView(getContext());
                tv.setText(String.valueOf(i));
                tv.setTextSize(20);
                // The font is loaded from assets for every text button.
                tv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/CircularStd-Medium.otf"));
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.beauty_button_bg_selector);
                tv.setBackgroundResource(R.drawable.beauty_button_bg_selector_sweetie);
                final int level = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLevelSelected(level);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                params.rightMargin = buttonMargin;
                params.leftMargin = buttonMargin;
                params.gravity = Gravity.CENTER;
                levelContainer.addView(tv, params);
                levelViews.add(tv);
            }
        }
        // The views exist now, so the initial level can be highlighted; a recreated view always
        // returns to initialLevel, not to the last tapped level.
        updateSelection(initialLevel);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops references to the destroyed views; onCreateView refills the list.
        levelViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * beautyType 0 reports through onIndexRemoved, 1 through onIndexSelected and 2 through
     * onIndexChanged; other types only log. The highlight moves even when no listener is set.
     */
    private void onLevelSelected(int level) {
        if (listener != null) {
            // pass level change event to parent fragment
            switch (beautyType) {
                case 0:
                    (listener).onIndexRemoved(level);
                    break;
                case 1:
                    (listener).onIndexSelected(level);
                    break;
                case 2:
                    (listener).onIndexChanged(level);
                    break;
                default:
                    Logger.d("wrong beauty type");
            }
        }
        updateSelection(level);
    }

    private void updateSelection(int selectedLevel) {
        // highlight selected level, clear others
        for (int i = 0; i < levelViews.size(); i++) {
            // A level outside 0 to 5 leaves every button unselected.
            if (i == selectedLevel) {
                levelViews.get(i).setSelected(true);
            } else {
                levelViews.get(i).setSelected(false);
            }
        }
    }
}
