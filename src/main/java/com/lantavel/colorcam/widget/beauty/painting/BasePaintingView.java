/*
 * A base painting editor that puts a PaintImageView over the photo and adds controls around it.
 * The controls are a horizontal strip of color options from dataList, a brush-size picker and
 * eraser toggle above the bottom menus, and undo/redo buttons in the image overlay. Subclasses
 * fill dataList in initData. Picking a color leaves eraser mode and sends the color and blend mode
 * to the painting view. Stroke, undo and redo callbacks keep the tool row and undo buttons in step
 * with the painting view. The overlay code uses paletteView, circleSizeSelectView, toolContainer
 * and adapter, so onInit, createCustomImageView and onConstructToolbar must run before
 * onConstructImageOverlay.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.widget.beauty.BaseImageEditView;
import com.lantavel.colorcam.widget.beauty.CircleSizeSelectView;

import java.util.ArrayList;

public class BasePaintingView extends BaseImageEditView implements ColorItemAdapter.OnColorSelectListener {

    /**
     * Created in createCustomImageView; later steps call it without null checks, except
     * selectColor.
     */
    PaintImageView paletteView;

    private Drawable icEraserPressed;
    private Drawable icEraser;

    private RelativeLayout toolContainer;
    private CircleSizeSelectView circleSizeSelectView;

    private ImageView redoButton, undoButton;
    private ImageView eraserView;

    /**
     * Filled by the subclass initData; the adapter reads this list as its color options.
     */
    protected ArrayList<PaintOption> dataList = new ArrayList<>();
    private ColorItemAdapter adapter;

    public BasePaintingView(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        // If this runs during the superclass constructor, field initializers have not run yet, so
        // dataList can still be null.
        if (dataList == null)
            dataList = new ArrayList<>();

        icEraserPressed = getResources().getDrawable(R.drawable.ic_eraser_pressed);
        icEraser = getResources().getDrawable(R.drawable.ic_eraser);
        initData();

        toolContainer = new RelativeLayout(getContext());
        circleSizeSelectView = new CircleSizeSelectView(getContext());

        // The size picker is 60% of the screen width and 50dp tall, centered in the tool row.
        int size = (int) (0.6*DisplayUtils.screenWidth);
        DisplayUtils.getInstance();
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(size,
                        DisplayUtils.dpToPx(50));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        circleSizeSelectView.setLayoutParams(layoutParams);
        circleSizeSelectView.setStyle(1);
        toolContainer.addView(circleSizeSelectView);

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int height = getResources().getDimensionPixelSize(R.dimen.edit_photo_bottom_bar_upper_menus_layout_height);
        DisplayUtils.getInstance();
        // Sits above the bottom bar's upper menus, plus a 5dp gap.
        layoutParams.setMargins(0, 0, 0, height+DisplayUtils.dpToPx(5));
        addView(toolContainer, layoutParams);
    }

    @Override
    protected void onInputImage(Bitmap originalImage) {

    }

    protected void initData() {

    }

    @Override
    protected void onConstructToolbar(RelativeLayout toolBar) {
        RecyclerView toolRecyclerView = new RecyclerView(getContext());
        toolRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // This view receives color picks through selectColor.
        adapter = new ColorItemAdapter(dataList, this);
        toolRecyclerView.setAdapter(adapter);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        DisplayUtils.getInstance();
        int marginStart = DisplayUtils.dpToPx(6);
        DisplayUtils.getInstance();
        layoutParams.setMargins(marginStart, 0, DisplayUtils.dpToPx(6), 0);
        toolRecyclerView.setLayoutParams(layoutParams);
        toolBar.setGravity(Gravity.CENTER_VERTICAL);
        toolBar.addView(toolRecyclerView,
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Bitmap generateFinalImage() {
        return paletteView.exportBitmap();
    }


    @Override
    protected void onConstructImageOverlay(RelativeLayout layout) {
        eraserView = new ImageView(getContext());
        eraserView.setImageDrawable(icEraser);
        // Toggles between DRAW and ERASE, swapping the icon. The color highlight is cleared while
        // erasing and restored on return; any other mode leaves everything unchanged.
        eraserView.setOnClickListener(v -> {
            PaintImageView.PaintMode mode = paletteView.getPaintMode();
            if (mode == PaintImageView.PaintMode.DRAW) {
                eraserView.setImageDrawable(icEraserPressed);
                paletteView.setPaintMode(PaintImageView.PaintMode.ERASE);
                adapter.clearSelection();
            } else if (mode == PaintImageView.PaintMode.ERASE) {
                eraserView.setImageDrawable(icEraser);
                paletteView.setPaintMode(PaintImageView.PaintMode.DRAW);
                adapter.restoreSelection();
            }
        });

        // Picker index i maps to brush progress (i+1)/count, so the largest circle gives 1.0.
        circleSizeSelectView.setSelectChangedListener(index ->
                paletteView.setBrushSizeProgress(((float) (index + 1)) / circleSizeSelectView.getSizeCount()));

        // The picker and brush are set to the same starting size: index 2 gives 3/count, for
        // example 0.6 with 5 sizes.
        circleSizeSelectView.setCurrentSelect(2);
        paletteView.setBrushSizeProgress(((float) 3) / circleSizeSelectView.getSizeCount());

        DisplayUtils.getInstance();
        int eraserWidth = DisplayUtils.dpToPx(36);
        DisplayUtils.getInstance();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                eraserWidth, DisplayUtils.dpToPx(36)
        );
        DisplayUtils.getInstance();
        int margin = DisplayUtils.dpToPx(8);
        layoutParams.setMargins(margin, margin, margin, margin);
        // The eraser takes the end side of the tool row, a 36dp square with 8dp margins.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        eraserView.setLayoutParams(layoutParams);
        toolContainer.addView(eraserView);

        LinearLayout bottomLayout = new LinearLayout(getContext());
        bottomLayout.setGravity(Gravity.CENTER);
        layout.addView(bottomLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        DisplayUtils.getInstance();
        layoutParams.setMargins(0, DisplayUtils.dpToPx(10), 0, 0);

        undoButton = new ImageButton(getContext());
        redoButton = new ImageButton(getContext());

        undoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_undo));
        redoButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_edit_redo));

        undoButton.setBackgroundColor(Color.TRANSPARENT);
        redoButton.setBackgroundColor(Color.TRANSPARENT);

        Space space = new Space(getContext());
        bottomLayout.addView(undoButton);
        DisplayUtils.getInstance();
        // A 15dp gap between undo and redo.
        bottomLayout.addView(space, DisplayUtils.dpToPx(15), RelativeLayout.LayoutParams.MATCH_PARENT);
        bottomLayout.addView(redoButton);

        undoButton.setOnClickListener(v -> paletteView.undo());
        redoButton.setOnClickListener(v -> paletteView.redo());

        // Sets the initial enabled state; nothing can be undone before the first stroke.
        updateUndoButtons();
    }

    @Override
    public void selectColor(int color, BlendMode blendMode) {
        if (paletteView != null) {
            // Choosing a color while erasing switches back to drawing and resets the eraser icon,
            // so the new color applies at once.
            if (paletteView.getPaintMode() == PaintImageView.PaintMode.ERASE) {
                paletteView.setPaintMode(PaintImageView.PaintMode.DRAW);
                eraserView.setImageDrawable(icEraser);
            }
            paletteView.applyFilter(color, blendMode);
        }
    }

    @Override
    protected boolean useCustomImageView() {
        return true;
    }

    @Override
    protected ImageView createCustomImageView() {
        paletteView = new PaintImageView(getContext());
        paletteView.setOnPaintListener(new PaintImageView.OnPaintListener() {
            @Override
            public void onStrokeStart() {
                // Tools and the compare button are hidden for the whole stroke; updateUndoButtons
                // also hides undo/redo while isDrawing is true.
                toolContainer.setVisibility(INVISIBLE);
                hideCompareButton();
                updateUndoButtons();
            }

            @Override
            public void onStrokeEnd() {
                toolContainer.setVisibility(VISIBLE);
                showCompareButton();
                // After a stroke there is an edit to compare against, so compare is enabled here.
                enableCompareButton();
                updateUndoButtons();
            }

            @Override
            public void onRedo() {
                updateUndoButtons();
            }

            @Override
            public void onUndo() {
                updateUndoButtons();
            }
        });
        return paletteView;
    }

    @Override
    protected void onCompareBegin() {
        super.onCompareBegin();
        // While comparing, the painted effect and the tool row are hidden so the original image
        // shows.
        paletteView.setEffectHidden(true);
        toolContainer.setVisibility(INVISIBLE);
    }

    @Override
    protected void onCompareEnd() {
        super.onCompareEnd();
        paletteView.setEffectHidden(false);
        toolContainer.setVisibility(VISIBLE);
    }

    public void updateUndoButtons() {
        // Enabled state follows the painting view's history; visibility depends only on whether a
        // stroke is in progress.
        undoButton.setEnabled(paletteView.canUndo());
        redoButton.setEnabled(paletteView.canRedo());
        undoButton.setVisibility(paletteView.isDrawing() ? INVISIBLE : VISIBLE);
        redoButton.setVisibility(paletteView.isDrawing() ? INVISIBLE : VISIBLE);
    }
}
