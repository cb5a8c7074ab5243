/*
 * Lets the user add a selective blur to a photo, choosing off, radial or linear mode from three
 * toolbar buttons. The photo is drawn by a GPUImageView fed by a BitmapFaceRenderer. A
 * BlurCoverView overlay takes the gestures and reports their start and end through
 * BlurEffectListener. When a gesture starts, the filter is cleared. When it ends, a new filter is
 * built from the overlay's parameters for the current mode and set on the GPU view. The compare
 * button and the dismiss path switch between the filtered GPU view and a plain ImageView that
 * shows a static bitmap.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.camera.BitmapFaceRenderer;
import com.lantavel.colorcam.tiltshift.FocusTiltShiftGroup;
import com.lantavel.colorcam.tiltshift.TiltShiftGroup;
import com.lantavel.colorcam.widget.BlurCoverView;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustBlurEditView extends BaseImageEditView implements BlurCoverView.BlurEffectListener {

    private static final String TAG = "AdjustBlurEditView";

    /**
     * Renders the photo with the active blur filter and produces the final bitmap. It is removed
     * from its container on dismiss.
     */
    private GPUImageView gpuImageView;
    /**
     * Overlay that holds the current blur mode and turns gesture geometry into filter parameters.
     */
    private BlurCoverView blurCoverView;

    /**
     * Filter for mode 1 (radial). applyBlurGestureFinished replaces it after each radial gesture,
     * and onCompareEnd puts the latest instance back.
     */
    private TiltShiftGroup circularSelectiveBlurFilter = new TiltShiftGroup();
    /**
     * Filter for mode 2 (linear). It is replaced and restored the same way as the radial filter.
     */
    private FocusTiltShiftGroup linearSelectiveBlurFilter = new FocusTiltShiftGroup();

    private TextView textViewOff;
    private ImageView imageViewOff;
    private TextView textViewRadial;
    private ImageView imageViewRadial;
    private TextView textViewLinear;
    private ImageView imageViewLinear;
    private LinearLayout buttonOff;
    private LinearLayout buttonRadial;
    private LinearLayout buttonLinear;

    /**
     * One shared listener for the three mode buttons, so onButtonClick tells them apart by
     * comparing view identity.
     */
    private View.OnClickListener clickListener;

    /**
     * Accent colour used to highlight the selected mode button. Unselected buttons are black.
     */
    private int color;

    public AdjustBlurEditView(Context context) {
        super(context);
    }

    public AdjustBlurEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustBlurEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInit() {
        // The GPU view fills its container and keeps the whole image visible with CENTER_INSIDE.
        // It starts with no filter, so the photo first appears unblurred.
        gpuImageView = new GPUImageView(getContext());
        gpuImageView.setBackgroundColor(getResources().getColor(R.color.photo_edit_image_bg));
        gpuImageView.setScaleType(GPUImageView.ScaleType.CENTER_INSIDE);
        gpuImageViewContainer.addView(gpuImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gpuImageView.setFilter(null);
        color = ContextCompat.getColor(AppContext.getContext(), R.color.colorAccent);
        clickListener = this::onButtonClick;
        // The static ImageView is hidden after 100 ms so that the GPU view underneath becomes the
        // visible image.
        imageView.postDelayed(() -> imageView.setVisibility(View.INVISIBLE), 100);
    }

    @Override
    protected void onInputImage(Bitmap bitmap) {
        // The GPU view draws the input bitmap through the renderer instead of taking it directly.
        BitmapFaceRenderer bitmapFaceRenderer = new BitmapFaceRenderer(getContext(), bitmap);
        gpuImageView.setRendererSource(bitmapFaceRenderer);
    }

    @Override
    public Bitmap generateFinalImage() {
        // Returns whatever filter is set at that moment, or the plain image if none is set.
        return gpuImageView.getBitmapWithFilterApplied();
    }

    @Override
    protected void onConstructToolbar(RelativeLayout bottomLayout) {
        View bottomContainer = LayoutInflater.from(getContext()).inflate(R.layout.layout_adjust_blur, bottomLayout, true);

        buttonOff = (LinearLayout) bottomContainer.findViewById(R.id.blur_off_container);
        buttonOff.setOnClickListener(clickListener);
        textViewOff = (TextView) bottomContainer.findViewById(R.id.blur_button_off);
        imageViewOff = (ImageView) bottomContainer.findViewById(R.id.blur_image_off);

        buttonRadial = (LinearLayout) bottomContainer.findViewById(R.id.blur_radial_container);
        buttonRadial.setOnClickListener(clickListener);
        textViewRadial = (TextView) bottomContainer.findViewById(R.id.blur_button_radial);
        imageViewRadial = (ImageView) bottomContainer.findViewById(R.id.blur_image_radial);

        buttonLinear = (LinearLayout) bottomContainer.findViewById(R.id.blur_linear_container);
        buttonLinear.setOnClickListener(clickListener);
        textViewLinear = (TextView) bottomContainer.findViewById(R.id.blur_button_linear);
        imageViewLinear = (ImageView) bottomContainer.findViewById(R.id.blur_image_linear);

        // Highlights the Off button at start, to match the overlay's initial mode 0 that the
        // filter-less GPU view reflects.
        setTextViewAndDrawableColor(0);
    }

    @Override
    protected void onConstructImageOverlay(RelativeLayout overlayContainer) {
        View coverContainer = LayoutInflater.from(getContext()).inflate(R.layout.layout_adjust_blur_container, overlayContainer, true);
        blurCoverView = (BlurCoverView) coverContainer.findViewById(R.id.blur_container_view);
        // This view receives the overlay's gesture start and end callbacks.
        blurCoverView.setApplyBlurEffectListener(this);
    }

    @Override
    public void handleThingsBeforeDismiss(Bitmap bitmap) {
        super.handleThingsBeforeDismiss(bitmap);
        // The final bitmap is put on the static ImageView and shown first. The GPU view is removed
        // 10 ms later, so the image stays on screen while the GPU view is torn down.
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        imageView.postDelayed(() -> {
            gpuImageView.setVisibility(View.GONE);
            gpuImageViewContainer.removeView(gpuImageView);
            gpuImageViewContainer.setVisibility(View.GONE);
        }, 10);
    }

    @Override
    protected void onCompareBegin() {
        super.onCompareBegin();
        // Clears the filter while the compare button is held, so the original photo is visible.
        gpuImageView.setFilter(null);
    }

    @Override
    protected void onCompareEnd() {
        super.onCompareEnd();
        // modes: 0 = off, 1 = circular, 2 = linear
        switch (blurCoverView.getCurrentMode()) {
            case 0:
                gpuImageView.setFilter(null);
                break;
            case 1:
                gpuImageView.setFilter(circularSelectiveBlurFilter);
                break;
            case 2:
                gpuImageView.setFilter(linearSelectiveBlurFilter);
                break;
        }
    }

    @Override
    public void applyBlurGestureStarted() {
        // Shows the unblurred photo while the user drags the overlay, until
        // applyBlurGestureFinished applies the new parameters.
        gpuImageView.setFilter(null);
    }

    @Override
    public void applyBlurGestureFinished() {
        if (blurCoverView.getCurrentMode() == 0) {
            // With blur off there is nothing to compare, so the compare button is disabled.
            disableCompareButton();
            gpuImageView.setFilter(null);
        } else if (blurCoverView.getCurrentMode() == 2) {
            enableCompareButton();
            RectF cropRect = new RectF();
            // Gets the rectangle of the displayed image in the zoom view, so the overlay's screen
            // geometry can be turned into image-relative filter parameters.
            getZoomImageView().getImageRect(cropRect);
            // Builds a new filter on each gesture rather than updating the old one. The field
            // keeps the newest instance for onCompareEnd.
            linearSelectiveBlurFilter = new FocusTiltShiftGroup();
            linearSelectiveBlurFilter.applySettings(blurCoverView.computeLinearParams(cropRect));
            gpuImageView.setFilter(linearSelectiveBlurFilter);
        } else if (blurCoverView.getCurrentMode() == 1) {
            enableCompareButton();
            RectF cropRect = new RectF();
            getZoomImageView().getImageRect(cropRect);
            circularSelectiveBlurFilter = new TiltShiftGroup();
            circularSelectiveBlurFilter.applySettings(blurCoverView.computeRadialParams(cropRect));
            gpuImageView.setFilter(circularSelectiveBlurFilter);
        }
    }

    /**
     * Updates the button highlight and then the overlay mode. The filter does not change until the
     * next finished gesture.
     */
    private void onButtonClick(View v) {
        if (v == buttonOff) {
            setTextViewAndDrawableColor(0);
            blurCoverView.setCurrentMode(0);
        } else if (v == buttonRadial) {
            setTextViewAndDrawableColor(1);
            blurCoverView.setCurrentMode(1);
        } else if (v == buttonLinear) {
            setTextViewAndDrawableColor(2);
            blurCoverView.setCurrentMode(2);
        }
    }

    /**
     * Tints the text and icon of the button at the given position (0 off, 1 radial, 2 linear) with
     * the accent colour and the other two black. Any other position leaves all colours unchanged.
     */
    private void setTextViewAndDrawableColor(int position) {
        switch (position) {
            case 0:
                textViewOff.setTextColor(color);
                // The tint is applied to the ImageView's current drawable.
                DrawableCompat.setTint(imageViewOff.getDrawable(), color);
                textViewRadial.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewRadial.getDrawable(), Color.BLACK);
                textViewLinear.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewLinear.getDrawable(), Color.BLACK);
                break;
            case 1:
                textViewOff.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewOff.getDrawable(), Color.BLACK);
                textViewRadial.setTextColor(color);
                DrawableCompat.setTint(imageViewRadial.getDrawable(), color);
                textViewLinear.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewLinear.getDrawable(), Color.BLACK);
                break;
            case 2:
                textViewOff.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewOff.getDrawable(), Color.BLACK);
                textViewRadial.setTextColor(Color.BLACK);
                DrawableCompat.setTint(imageViewRadial.getDrawable(), Color.BLACK);
                textViewLinear.setTextColor(color);
                DrawableCompat.setTint(imageViewLinear.getDrawable(), color);
                break;
        }
    }
}
