package com.lantavel.colorcam.engine.camera.module;

import android.graphics.Bitmap;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Plays the GL thread of a GPUImageView, which does not run under Robolectric: a read-back of the
 * shown frame gives a frame of the camera's default preview size turned upright. A view that is not
 * shown draws no frame, so there a read-back would wait for ever: it fails instead.
 */
@Implements(value = GPUImageView.class, isInAndroidSdk = false)
public class ShadowGpuPreview extends ShadowViewGroup {
    public static final int FRAME_WIDTH = 480;
    public static final int FRAME_HEIGHT = 640;

    @RealObject
    private GPUImageView view;

    @Implementation
    public Bitmap getBitmapWithFilterApplied() {
        if (view.getVisibility() != View.VISIBLE) {
            throw new IllegalStateException("read-back from a GPUImageView that is not shown");
        }
        return Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
