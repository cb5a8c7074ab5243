/*
 * Hosts the photo-edit controls above the image: a main menu row, a sub-menu row and a seek bar
 * panel, of which it shows one at a time by switching visibility. Each show method builds a new
 * MenuAdapter from an EditMenuFactory list and puts it on a horizontal RecyclerView. The click
 * listener stored at that moment is handed to the adapter, so setOnMenuItemClickListener must be
 * called before a menu is shown. Choosing an adjust item leads to showAdjustValue, which swaps the
 * main row for the seek bar. hideSeekBar or hideSubMenus then restores the main row.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.MenuAdapter;
import com.lantavel.colorcam.adapter.MenuItemSizer;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;

import java.util.List;

/**
 * For showing different edit photo menus
 */
public class EditUpperMenusLayout extends FrameLayout {

    /**
     * These four child views are looked up in onFinishInflate and stay null until it has run.
     */
    private RecyclerView mainMenusRecycler;
    private RecyclerView subMenusRecycler;
    private CustomSeekBar seekBar;
    private View seekBarLayout;

    /**
     * Read only when an adapter is built, so replacing it later does not reach menus that are
     * already showing.
     */
    private MenuAdapter.OnMenuItemClickListener menuItemClickListener;
    /**
     * Attached to the seek bar in showSeekBar each time it opens, so the latest listener set here
     * is the one used.
     */
    private CustomSeekBar.ProgressChangedListener progressListener;

    public EditUpperMenusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's children directly to this frame, which
        // the lookups in onFinishInflate depend on.
        inflate(context, R.layout.edit_photo_upper_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainMenusRecycler = (RecyclerView) findViewById(R.id.main_menus_recycler_view);
        subMenusRecycler = (RecyclerView) findViewById(R.id.sub_menus_recycler_view);
        seekBarLayout = findViewById(R.id.seek_bar_layout);
        seekBar = (CustomSeekBar) findViewById(R.id.seek_bar);
    }

    public void setOnMenuItemClickListener(MenuAdapter.OnMenuItemClickListener l) {
        menuItemClickListener = l;
    }

    public void setOnSeekBarChangeListener(CustomSeekBar.ProgressChangedListener listener) {
        progressListener = listener;
    }

    public int getSeekBarValue() {
        return seekBar.getProgress();
    }

    public void showAdjustMenus() {
        List<EditMenuFactory.MenuItem2> adjustMenus = EditMenuFactory.getAdjustMenus();
        mainMenusRecycler.setVisibility(VISIBLE);
        // Value passed to MenuItemSizer: 5.5 in portrait, raised to 7.5 in landscape.
        float showing = 5.5f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showing = 7.5f;
        }
        // A fresh adapter and layout manager are built on every call, replacing whatever the main
        // row showed before.
        MenuAdapter menuAdapter = new MenuAdapter(new MenuItemSizer(showing));
        menuAdapter.setItems(adjustMenus);
        menuAdapter.setOnItemClickListener(menuItemClickListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL, false);
        mainMenusRecycler.setLayoutManager(linearLayoutManager);
        mainMenusRecycler.setAdapter(menuAdapter);
    }

    public void showBeautyMenus() {
        mainMenusRecycler.setVisibility(VISIBLE);
        float showing = 5.5f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showing = 7.5f;
        }
        MenuAdapter menuAdapter = new MenuAdapter(new MenuItemSizer(showing));
        menuAdapter.setItems(EditMenuFactory.getBeautyMenus());
        menuAdapter.setOnItemClickListener(menuItemClickListener);

        mainMenusRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL, false));
        mainMenusRecycler.setAdapter(menuAdapter);
    }

    public void showSlimMenus() {
        mainMenusRecycler.setVisibility(VISIBLE);
        float showing = 5.5f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The slim menu uses 6 in landscape rather than the 7.5 used by the adjust and beauty
            // menus.
            showing = 6f;
        }
        MenuAdapter menuAdapter = new MenuAdapter(new MenuItemSizer(showing));
        menuAdapter.setItems(EditMenuFactory.getSlimMenus());
        menuAdapter.setOnItemClickListener(menuItemClickListener);
        mainMenusRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL, false));
        mainMenusRecycler.setAdapter(menuAdapter);
    }

    public void showCropMenus() {
        // The crop options replace the main row; resetToMainMenus brings it back.
        mainMenusRecycler.setVisibility(GONE);
        subMenusRecycler.setVisibility(VISIBLE);
        List<EditMenuFactory.MenuItem2> cropMenus = EditMenuFactory.getCropMenus();
        // Sized from the item count rather than a fixed value, e.g. four crop items give
        // MenuItemSizer(4, true).
        MenuItemSizer sizer = new MenuItemSizer(cropMenus.size(), true);
        MenuAdapter menuAdapter = new MenuAdapter(sizer);
        menuAdapter.setItems(cropMenus);
        menuAdapter.setOnItemClickListener(menuItemClickListener);

        subMenusRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL, false));
        subMenusRecycler.setAdapter(menuAdapter);
    }

    public void showRotateMenus() {
        mainMenusRecycler.setVisibility(GONE);
        List<EditMenuFactory.MenuItem2> rotateMenus = EditMenuFactory.getRotateMenus();
        MenuItemSizer sizer = new MenuItemSizer(rotateMenus.size(), true);
        MenuAdapter menuAdapter = new MenuAdapter(sizer);
        menuAdapter.setItems(rotateMenus);
        menuAdapter.setOnItemClickListener(menuItemClickListener);

        subMenusRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL, false));
        subMenusRecycler.setAdapter(menuAdapter);
        // The sub row is made visible only after its adapter is set; the seek bar panel is left as
        // it was.
        subMenusRecycler.setVisibility(VISIBLE);
    }

    public void showAdjustValue(EditMenuFactory.AdjustMenuItem item, int value) {
        // The item's adjustValue is passed as the seek bar id, so progress callbacks can tell
        // which adjustment is being changed.
        showSeekBar(item.adjustValue, value, item.minValue, item.maxValue);
    }

    private void showSeekBar(int id, int value, int minValue, int maxValue) {
        seekBar.setOnProgressChangedListener(progressListener);
        seekBar.setRange(id, value, minValue, maxValue);
        seekBarLayout.setVisibility(VISIBLE);
        mainMenusRecycler.setVisibility(GONE);
    }

    /**
     * Same effect as hideSubMenus: whichever panel was open, the main row returns.
     */
    public void hideSeekBar() {
        resetToMainMenus();
    }

    public void hideSubMenus() {
        resetToMainMenus();
    }

    private void resetToMainMenus() {
        subMenusRecycler.setVisibility(GONE);
        mainMenusRecycler.setVisibility(VISIBLE);
        seekBarLayout.setVisibility(GONE);
    }

    public void hideMainMenus() {
        // INVISIBLE keeps the row's space in the layout, unlike the GONE used elsewhere;
        // resetToMainMenus makes it visible again.
        mainMenusRecycler.setVisibility(INVISIBLE);
    }
}
