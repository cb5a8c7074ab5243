/*
 * Base for face-beauty effects whose strength follows a seek bar, drawn live by a GPU filter.
 * onInit asks the subclass for the filter through constructFilter. The filter is attached to the
 * GPU view only after the enter animation, and then the static ImageView is hidden. Each seek bar
 * change calls the subclass's adjustFilter and requests a re-render. Comparing renders at strength
 * 0, and releasing compare restores the seek bar value. If face detection reports no faces, a long
 * toast appears, and every later release of the seek bar repeats a short warning.
 */
package com.lantavel.colorcam.widget.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.engine.camera.BitmapFaceRenderer;
import com.lantavel.colorcam.widget.FilterGpuImageView;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public abstract class BeautyIntensityFilterView extends BeautyIntensityView {

    private GPUImageView gpuImageView;
    /**
     * Package-visible, and also returned by getFilter, so subclasses can reach it in adjustFilter.
     */
    GPUImageFilter filter;
    /**
     * Set to true when the renderer reports a null face list. The shown code never resets it.
     */
    private boolean noFaceDetected = false;

    public BeautyIntensityFilterView(Context context) {
        super(context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        filter = constructFilter();
        gpuImageView = new FilterGpuImageView(getContext());
        gpuImageView.setBackgroundColor(getResources().getColor(R.color.photo_edit_image_bg));
        gpuImageViewContainer.addView(gpuImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onEnterAnimFinish() {
        super.onEnterAnimFinish();
        // The filter is set only after the enter animation, so the animation runs over the static
        // bitmap.
        gpuImageView.setFilter(filter);
        imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public Bitmap generateFinalImage() {
        return gpuImageView.getBitmapWithFilterApplied();
    }

    @Override
    public void handleThingsBeforeDismiss(Bitmap bitmap) {
        super.handleThingsBeforeDismiss(bitmap);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        // Same handover as other GPU edit views: the static bitmap is shown first, and the GPU
        // view is removed 10 ms later.
        imageView.postDelayed(() -> {
            gpuImageView.setVisibility(View.GONE);
            gpuImageViewContainer.removeView(gpuImageView);
            gpuImageViewContainer.setVisibility(View.GONE);
        }, 10);
    }

    @Override
    protected void onInputImage(Bitmap bitmap) {
        super.onInputImage(bitmap);
        BitmapFaceRenderer bitmapFaceRenderer = new BitmapFaceRenderer(getContext(), bitmap);
        // A null face list means no face was found, and the flag lets onSeekBarHandUp warn again
        // later.
        bitmapFaceRenderer.setFaceListener(faceList -> {
            if (faceList == null) {
                noFaceDetected = true;
                Toast warningToast = Toast.makeText(getContext(), R.string.unable_detect_face, Toast.LENGTH_LONG);
                warningToast.setGravity(Gravity.CENTER, 0, 0);
                warningToast.show();
            }
        });
        gpuImageView.setRendererSource(bitmapFaceRenderer);
        // Keeps the static ImageView showing the original until onEnterAnimFinish hides it.
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onSeekBarProgressChanged(float progress) {
        // The subclass updates the filter's parameters. requestRender is then needed to redraw
        // with them.
        adjustFilter(progress);
        gpuImageView.requestRender();
    }

    @Override
    protected void onSeekBarHandUp(float progress) {
        super.onSeekBarHandUp(progress);
        if (noFaceDetected) {
            Toast warningToast = Toast.makeText(getContext(), R.string.unable_detect_face, Toast.LENGTH_SHORT);
            warningToast.setGravity(Gravity.CENTER, 0, 0);
            warningToast.show();
        }
    }

    @Override
    protected void onCompareBegin() {
        super.onCompareBegin();
        // Strength 0 stands in for the original image while compare is held.
        adjustFilter(0);
        gpuImageView.requestRender();
    }

    @Override
    protected void onCompareEnd() {
        super.onCompareEnd();
        adjustFilter(getSeekBarProgress());
        gpuImageView.requestRender();
    }

    /**
     * Maps the seek bar value to filter settings. It receives 0 on compare begin and the seek bar
     * value otherwise.
     */
    protected abstract void adjustFilter(float progress);

    protected abstract GPUImageFilter constructFilter();

    protected GPUImageFilter getFilter() {
        return filter;
    }
}
