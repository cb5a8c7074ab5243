/*
 * Sticker editing step: subclasses supply the sticker list, which is shown in a horizontal
 * RecyclerView. Selecting a sticker adds it to a StickerContainerView laid over the zoomable
 * image. The container follows the image's matrix changes, and a SeekBar edits the focused
 * sticker's alpha as 51 plus the progress. generateFinalImage logs an analytics event for each
 * sticker, or one event when there are none, then composites the stickers onto the input bitmap
 * using the container's size.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.tormerio.commons.utils.Logger;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BeautyStickerAdapter;
import com.lantavel.colorcam.beautysticker.StickerPath;
import com.lantavel.colorcam.engine.edit.EditMenuFactory;
import com.lantavel.colorcam.listener.StickerSelectListener;
import com.lantavel.colorcam.widget.StickerContainerView;
import com.lantavel.colorcam.widget.StickerItem;
import com.lantavel.colorcam.widget.ZoomImageView;

import java.util.List;

/**
 * 图像特效编辑界面
 */
public abstract class BeautyStickerEditView extends BaseImageEditView
    implements StickerSelectListener, StickerContainerView.OnDrawableEventListener {

  /**
   * Set in onInit and passed to the adapter in onConstructToolbar, so onInit must run first.
   */
  private List<StickerPath> beautyStickers;
  private StickerContainerView stickerContainerView;
  private Bitmap bitmap;


  private SeekBar adjustBeautyStickerAlphaSeekBar;
  /**
   * Offset between SeekBar progress and sticker alpha, where alpha = 51 + progress. Progress 0
   * gives alpha 51, and the default alpha 128 sits at progress 77.
   */
  private static final int ALPHA_RANGE = 51;

  public BeautyStickerEditView(Context context) {
    super(context);
  }

  @Override
  protected void onInit() {
    Logger.debug("BeautyStickerEditView onInit");
    beautyStickers = getBeautyStickers();
  }

  @Override
  protected void onInputImage(Bitmap bitmap) {
    Logger.debug("BeautyStickerEditView onInputImage");
    this.bitmap = bitmap;
  }

  @Override
  public Bitmap generateFinalImage() {
    Logger.debug("BeautyStickerEditView generateFinalImage");
    if (stickerContainerView.getStickerCount() > 0) {
      for (int i = 0; i < stickerContainerView.getStickerCount(); i++) {
        AnalyticsTracker.logEvent("edit_sticker_applied", "beautyStickerName", stickerContainerView.getSticker(i).name);
      }
    } else {
      AnalyticsTracker.logEvent("edit_sticker_applied", "beautyStickerName", "no sticker");
    }
    return EditMenuFactory.applyOverlays(bitmap,
                                         0,
                                         stickerContainerView.getWidth(),
                                         stickerContainerView.getHeight(),
                                         stickerContainerView.getStickerInfoList());
  }

  @Override
  protected void onConstructToolbar(RelativeLayout imageEditAreaViewContainer) {
    Logger.debug("BeautyStickerEditView onConstructToolbar");
    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_beauty_sticker, imageEditAreaViewContainer, true);
    // The adapter receives this view as its StickerSelectListener.
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.beauty_sticker_recycler_view);
    BeautyStickerAdapter beautyStickerAdapter = new BeautyStickerAdapter(beautyStickers, this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(beautyStickerAdapter);
  }

  @Override protected void onConstructImageOverlay(RelativeLayout imageEditAreaViewContainer) {
    Logger.debug("BeautyStickerEditView onConstructImageOverlay");
    View view = LayoutInflater.from(getContext())
        .inflate(R.layout.layout_beauty_sticker_container, imageEditAreaViewContainer, true);
    stickerContainerView = (StickerContainerView) view.findViewById(R.id.beauty_sticker_container_view);
    stickerContainerView.setOnDrawableEventListener(this);
    // Each matrix change of the image pushes its current matrix into the container.
    getZoomImageView().addOnMatrixChangeListener(new ZoomImageView.OnMatrixChangeListener() {
      @Override public void onMatrixChanged(ZoomImageView sourceView) {
        stickerContainerView.updateMatrix(sourceView.getCurrentMatrix(new Matrix()));
      }
    });
    stickerContainerView.setZoomImage(getZoomImageView());
    // Looked up on this whole view rather than on the overlay just inflated. Every sticker
    // callback below uses this field, so they all rely on this method having run.
    adjustBeautyStickerAlphaSeekBar = (SeekBar) this.findViewById(R.id.seek_bar_adjust_beauty_sticker);
    adjustBeautyStickerAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A progress of p sets alpha 51 + p on the container; for example, progress 77 sets 128.
        stickerContainerView.setStickerAlpha(ALPHA_RANGE + progress);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  @Override
  public void onStickerSelected(Bitmap stickerBitmap, String stickerName, String stickerPath) {
    // A new sticker gets the default alpha, and the SeekBar is shown at the matching progress.
    stickerContainerView.addSticker(stickerBitmap, stickerName, stickerPath, getDefaultAlpha());
    adjustBeautyStickerAlphaSeekBar.setVisibility(View.VISIBLE);
    adjustBeautyStickerAlphaSeekBar.setProgress(getDefaultAlpha() - ALPHA_RANGE);
    enableCompareButton();
  }

  @Override
  public void onFocusChange(StickerItem oldFocusedViewHolder, StickerItem newFocusedViewHolder) {
    Logger.debug("onFocusChange");
    // Hides the SeekBar when the previous focus was null, and disables the compare button once no
    // stickers remain.
    if (oldFocusedViewHolder == null) {
      adjustBeautyStickerAlphaSeekBar.setVisibility(View.INVISIBLE);
    }
    if (stickerContainerView.getStickerCount() == 0) {
      disableCompareButton();
    }
  }

  @Override public void onDown(StickerItem focusedViewHolder) {
    // Touching empty space hides the SeekBar. Touching a sticker shows it at a progress equal to
    // that sticker's alpha minus 51.
    if (focusedViewHolder == null) {
      adjustBeautyStickerAlphaSeekBar.setVisibility(View.INVISIBLE);
    } else {
      adjustBeautyStickerAlphaSeekBar.setVisibility(View.VISIBLE);
      int alpha = focusedViewHolder.getAlpha();
      adjustBeautyStickerAlphaSeekBar.setProgress(alpha - ALPHA_RANGE);
    }
    if (stickerContainerView.getStickerCount() == 0) {
      disableCompareButton();
    }
  }

  @Override public void onMove(StickerItem stickerItem) {
  }

  @Override public void onClick(StickerItem stickerItem) {

  }

  @Override public void selectCancel() {
    adjustBeautyStickerAlphaSeekBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Overridable default; 128 maps to SeekBar progress 77.
   */
  protected int getDefaultAlpha() {
    return 128;
  }

  /**
   * Called from onInit, and its list backs the toolbar adapter.
   */
  protected abstract List<StickerPath> getBeautyStickers();

}
