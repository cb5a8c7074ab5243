package com.lantavel.colorcam.engine.camera.module;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.lantavel.colorcam.CameraSettings;
import com.lantavel.colorcam.engine.camera.CameraFrameRenderer;
import com.lantavel.colorcam.engine.camera.CameraManager;
import com.lantavel.colorcam.engine.camera.CameraPreview;
import com.lantavel.colorcam.engine.filter.FilterFactory;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.engine.filter.FilterPackage;
import com.lantavel.colorcam.engine.filter.beauty.BeautyLevelFilter;
import com.lantavel.colorcam.engine.filter.beauty.MegviiBeautyFilter;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.settings.ShutterSoundSettings;
import com.tormerio.app.framework.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * The camera screen's engine: opens the camera through CameraManager, shows its frames in the
 * CameraPreview through a CameraFrameRenderer, and keeps the effect chain (filter, live sticker,
 * beauty levels, blur, vignette) on the preview. Photos are the preview as shown; videos are
 * recorded from the camera into the camera album or a caller's file. Call it on the main thread.
 */
public class CameraModule {

    public enum PreviewRatio {
        Fullscreen, Ratio4_3, Ratio1_1
    }

    private final CameraManager cameraManager;
    private final CameraPreview cameraPreview;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaActionSound shutterSound = new MediaActionSound();

    private CameraModuleListeners.CameraReadyListener readyListener;
    private CameraModuleListeners.CameraErrorListener errorListener;
    private CameraModuleListeners.VideoFinishListener videoFinishListener;
    private CameraManager.FaceDetectedCallback faceDetectedCallback;

    private int cameraId;
    private boolean opened;
    private Camera.Parameters parameters;
    private CameraFrameRenderer frameRenderer;
    private boolean flashOn;
    private PreviewRatio previewRatio = PreviewRatio.Fullscreen;
    private int displayRotation;

    private MediaRecorder recorder;
    private String videoPath;
    private Uri videoUri;
    private ParcelFileDescriptor videoOutput;

    private FilterInfo filterInfo;
    private GPUImageFilter filterEffect;
    private LiveSticker liveSticker;
    private FilterPackage livePackage;
    private GPUImageFilterGroup blurGroup;
    private GPUImageVignetteFilter vignetteFilter;
    private BeautyLevelFilter beautyLevelFilter;
    private MegviiBeautyFilter faceBeautyFilter;
    private int skinLevel;
    private int faceLiftLevel;
    private int enlargeLevel;

    public CameraModule(CameraManager cameraManager, CameraPreview cameraPreview) {
        this.cameraManager = cameraManager;
        this.cameraPreview = cameraPreview;
        cameraPreview.setScaleType(GPUImageView.ScaleType.CENTER_CROP);
        cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The beauty levels and the filter of the last photo come back from CameraSettings.
        skinLevel = CameraSettings.getSkinWhiteLevel();
        faceLiftLevel = CameraSettings.getFaceLiftLevel();
        enlargeLevel = CameraSettings.getEyeEnlargeLevel();
        FilterInfo lastFilter = FilterManager.findFilterInfo(CameraSettings.getFilterName());
        if (lastFilter.isAvailable()) {
            filterInfo = lastFilter;
            filterEffect = FilterFactory.createEffect(lastFilter);
        }
        updateEffects();
    }

    public void setCameraReadyListener(CameraModuleListeners.CameraReadyListener listener) {
        readyListener = listener;
    }

    public void setCameraErrorListener(CameraModuleListeners.CameraErrorListener listener) {
        errorListener = listener;
    }

    public void setVideoFinishListener(CameraModuleListeners.VideoFinishListener listener) {
        videoFinishListener = listener;
    }

    // ----- camera life cycle -----

    public void resume() {
        if (shutterSound == null) {
            shutterSound = new MediaActionSound();
        }
        if (!opened) {
            openCamera();
        }
    }

    public void pause() {
        if (isRecording()) {
            stopRecording();
        }
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
        if (opened) {
            opened = false;
            parameters = null;
            cameraManager.close();
            cameraPreview.setRendererSource(null);
            frameRenderer = null;
        }
    }

    /**
     * Opens the current camera again and rebinds the preview; the ready listener is told again.
     */
    public void restartPreview() {
        if (opened && !isRecording()) {
            openCamera();
        }
    }

    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 1 && !isRecording()) {
            cameraId = (cameraId + 1) % count;
            openCamera();
        }
    }

    public boolean isFrontCamera() {
        return cameraManager.isFrontFacing();
    }

    private void openCamera() {
        opened = true;
        cameraManager.open(cameraId, success -> {
            if (!opened) {
                return;
            }
            if (!success) {
                opened = false;
                if (errorListener != null) {
                    errorListener.onCameraError();
                }
                return;
            }
            parameters = cameraManager.getParameters();
            if (parameters == null) {
                return;
            }
            configure(parameters);
            cameraManager.setParameters(parameters);
            cameraManager.setDisplayRotation(displayRotation);
            cameraManager.setFaceCallback(faceDetectedCallback);
            frameRenderer = new CameraFrameRenderer(cameraManager, surfaceTexture -> cameraPreview.requestRender());
            cameraPreview.setRendererSource(frameRenderer);
            if (readyListener != null) {
                readyListener.onCameraReady();
            }
        });
    }

    private void configure(Camera.Parameters params) {
        // Full screen takes the preview size closest to the screen's shape, the other ratios a 4:3
        // size; the view crops the rest.
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        float screenRatio = (float) Math.max(metrics.heightPixels, metrics.widthPixels)
                / Math.min(metrics.heightPixels, metrics.widthPixels);
        float targetRatio = previewRatio == PreviewRatio.Fullscreen ? screenRatio : 4f / 3f;
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (Math.max(size.width, size.height) > 1920) {
                continue;
            }
            if (best == null || ratioDistance(size, targetRatio) < ratioDistance(best, targetRatio)
                    || (ratioDistance(size, targetRatio) == ratioDistance(best, targetRatio)
                    && size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (isFlashAvailable()) {
            params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    private static float ratioDistance(Camera.Size size, float ratio) {
        return Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - ratio);
    }

    private int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    // ----- flash, ratio, rotation -----

    public boolean isFlashAvailable() {
        if (parameters == null) {
            return false;
        }
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isFlashOn() {
        return flashOn && isFlashAvailable();
    }

    /**
     * The flash lights the scene as a torch while it is on, for photos and videos alike.
     */
    public void toggleFlashMode() {
        if (!isFlashAvailable()) {
            return;
        }
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        cameraManager.setParameters(parameters);
    }

    public PreviewRatio getPreviewRatio() {
        return previewRatio;
    }

    /**
     * Full screen, 4:3, 1:1 and round again; the preview restarts and the ready listener lays it
     * out for the new ratio.
     */
    public void nextPreviewRatio() {
        PreviewRatio[] ratios = PreviewRatio.values();
        previewRatio = ratios[(previewRatio.ordinal() + 1) % ratios.length];
        restartPreview();
    }

    /**
     * Degrees the screen content is turned against the device (0, 90, 180 or 270).
     */
    public void setDisplayRotation(int rotation) {
        displayRotation = rotation;
        cameraManager.setDisplayRotation(rotation);
    }

    // ----- focus, exposure, zoom -----

    public boolean isFocusSupported() {
        return parameters != null && parameters.getMaxNumFocusAreas() > 0;
    }

    /**
     * Focuses and meters on a point given as fractions of the preview; the screen shows the focus
     * ring there.
     */
    public void setFocusPoint(float xPercent, float yPercent) {
        if (parameters == null) {
            return;
        }
        if (readyListener != null) {
            readyListener.showFocusAt(xPercent, yPercent);
        }
        if (!isFocusSupported()) {
            return;
        }
        // Camera areas run from -1000 to 1000 in sensor coordinates; the point is turned from the
        // screen into the sensor's orientation (and mirrored for the front camera).
        float x = xPercent;
        float y = yPercent;
        int rotation = cameraManager.getCameraOrientation();
        float sensorX;
        float sensorY;
        switch (rotation) {
            case 90:
                sensorX = y;
                sensorY = 1 - x;
                break;
            case 180:
                sensorX = 1 - x;
                sensorY = 1 - y;
                break;
            case 270:
                sensorX = 1 - y;
                sensorY = x;
                break;
            default:
                sensorX = x;
                sensorY = y;
                break;
        }
        if (isFrontCamera()) {
            sensorY = 1 - sensorY;
        }
        int cx = Math.round(sensorX * 2000 - 1000);
        int cy = Math.round(sensorY * 2000 - 1000);
        int half = 100;
        Rect rect = new Rect(clampArea(cx - half), clampArea(cy - half), clampArea(cx + half), clampArea(cy + half));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        parameters.setFocusAreas(areas);
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        cameraManager.setParameters(parameters);
    }

    private static int clampArea(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * Runs one autofocus; when it ends the focus ring is told to go away later.
     */
    public void autoFocus() {
        cameraManager.cancelAutoFocus();
        cameraManager.autoFocus(success -> mainHandler.post(() -> {
            if (readyListener != null) {
                readyListener.hideFocusView(false);
            }
        }));
    }

    /**
     * Progress 0..100 of the exposure bar, 50 being no compensation. While the user drags,
     * automatic exposure is locked so the chosen brightness holds; otherwise it is free again.
     */
    public void setExposureCompensation(int progress, boolean userAdjusting) {
        if (parameters == null || progress < 0) {
            return;
        }
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        if (min == 0 && max == 0) {
            return;
        }
        int value = progress <= 50 ? Math.round(min * (50 - progress) / 50f) : Math.round(max * (progress - 50) / 50f);
        parameters.setExposureCompensation(value);
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(userAdjusting);
        }
        cameraManager.setParameters(parameters);
    }

    public int getMaxZoom() {
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public int getZoom() {
        return parameters != null ? parameters.getZoom() : 0;
    }

    public void setZoom(int zoom) {
        if (parameters != null && parameters.isZoomSupported() && zoom != parameters.getZoom()) {
            parameters.setZoom(zoom);
            cameraManager.setParameters(parameters);
        }
    }

    /**
     * Percentages by zoom value (100 = 1x); null without a camera or zoom.
     */
    public List<Integer> getZoomRatios() {
        return parameters != null && parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
    }

    // ----- capture -----

    /**
     * The preview as it is shown, effects included. A photo (withShutterSound) sounds the shutter
     * unless the user switched it off; a still taken while recording stays silent.
     */
    public Bitmap captureBitmap(boolean withShutterSound) {
        if (withShutterSound && shutterSound != null && !ShutterSoundSettings.isShutterSoundDisabled()) {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        return cameraPreview.getBitmapWithFilterApplied();
    }

    /**
     * Records the camera with sound into output, a caller's uri, or without one into the camera
     * album (DCIM/Camera/VID_*.mp4). False when no camera is open, the output can't be opened or
     * the recorder could not start.
     */
    public boolean startRecording(Uri output) {
        if (!opened || parameters == null || isRecording()) {
            return false;
        }
        String path = null;
        if (output != null) {
            try {
                videoOutput = AppContext.getContext().getContentResolver().openFileDescriptor(output, "w");
            } catch (FileNotFoundException e) {
                return false;
            }
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            path = new File(dir, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4").getAbsolutePath();
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        if (!cameraManager.startRecording(mediaRecorder, path, videoOutput != null ? videoOutput.getFileDescriptor() : null,
                cameraManager.getRotation())) {
            mediaRecorder.release();
            closeVideoOutput();
            return false;
        }
        recorder = mediaRecorder;
        videoPath = path;
        videoUri = output != null ? output : Uri.fromFile(new File(path));
        return true;
    }

    private void closeVideoOutput() {
        if (videoOutput != null) {
            try {
                videoOutput.close();
            } catch (IOException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
            videoOutput = null;
        }
    }

    /**
     * Ends the recording, adds a video in the camera album to the media store and tells the
     * video-finish listener.
     */
    public void stopRecording() {
        if (!isRecording()) {
            return;
        }
        MediaRecorder mediaRecorder = recorder;
        String path = videoPath;
        Uri video = videoUri;
        recorder = null;
        videoPath = null;
        videoUri = null;
        boolean stopped = cameraManager.stopRecording(mediaRecorder);
        closeVideoOutput();
        if (path != null) {
            if (stopped) {
                MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{path}, new String[]{"video/mp4"}, null);
            } else {
                new File(path).delete();
            }
        }
        if (videoFinishListener != null) {
            videoFinishListener.onVideoFinished(stopped ? video : null);
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    // ----- effects -----

    public FilterInfo getFilter() {
        return filterInfo;
    }

    /**
     * Null or the original (type 100) removes the filter.
     */
    public void applyFilter(FilterInfo info) {
        filterInfo = info;
        filterEffect = FilterFactory.createEffect(info);
        updateEffects();
    }

    /**
     * A blur (tilt-shift) group drawn over the other effects; null removes it.
     */
    public void applyFilterGroup(GPUImageFilterGroup group) {
        blurGroup = group;
        updateEffects();
    }

    public void setVignetteEnabled(boolean enabled) {
        vignetteFilter = enabled ? new GPUImageVignetteFilter(0.75f) : null;
        updateEffects();
    }

    /**
     * Loads the sticker's effect package from its download directory; null removes the sticker.
     */
    public void applyLiveSticker(LiveSticker sticker) {
        liveSticker = sticker;
        livePackage = sticker != null ? new FilterPackage(sticker.getLocalPath(), sticker.getName()) : null;
        updateEffects();
    }

    public LiveSticker getLiveSticker() {
        return liveSticker;
    }

    public int getSkinLevel() {
        return skinLevel;
    }

    public void setSkinLevel(int level) {
        skinLevel = level;
        CameraSettings.setSkinWhiteLevel(level);
        updateEffects();
    }

    public int getFaceLiftLevel() {
        return faceLiftLevel;
    }

    public void setFaceLiftLevel(int level) {
        faceLiftLevel = level;
        CameraSettings.setFaceLiftLevel(level);
        updateEffects();
    }

    public int getEnlargeLevel() {
        return enlargeLevel;
    }

    public void setEnlargeLevel(int level) {
        enlargeLevel = level;
        CameraSettings.setEyeEnlargeLevel(level);
        updateEffects();
    }

    /**
     * Whether the live sticker asks the user to blink, open the mouth or raise the eyebrows.
     */
    public boolean isBlinkDetected() {
        return livePackage != null && livePackage.isBlinkDetect();
    }

    public boolean isMouthOpenDetected() {
        return livePackage != null && livePackage.isOpenMouthDetect();
    }

    public boolean isEyebrowRaiseDetected() {
        return livePackage != null && livePackage.isRaiseEyebrowDetect();
    }

    /**
     * Told on the main thread, for each analysed preview frame, whether a face is in it.
     */
    public void setFaceDetectedCallback(CameraManager.FaceDetectedCallback callback) {
        faceDetectedCallback = callback;
        cameraManager.setFaceCallback(callback);
    }

    /**
     * Puts the effects on the preview in this order: the live sticker's package (with the chosen
     * filter in place of its own) or the chosen filter, skin beauty, face beauty, blur, vignette.
     * The filter objects are kept, so the renderer keeps their GL state between changes.
     */
    private void updateEffects() {
        List<GPUImageFilter> effects = new ArrayList<>();
        if (livePackage != null) {
            if (filterEffect != null) {
                livePackage.setFilterEffect(filterEffect);
            } else {
                livePackage.restoreFilterEffect();
            }
            effects.add(livePackage.getCombinedEffect());
        } else {
            effects.add(filterEffect);
        }
        if (skinLevel > 0) {
            if (beautyLevelFilter == null) {
                beautyLevelFilter = new BeautyLevelFilter(AppContext.getContext());
            }
            beautyLevelFilter.setLevel(skinLevel);
            effects.add(beautyLevelFilter);
        }
        if (enlargeLevel > 0 || faceLiftLevel > 0) {
            if (faceBeautyFilter == null) {
                faceBeautyFilter = new MegviiBeautyFilter(AppContext.getContext());
            }
            // The panel's levels run 0..5; the filter's 0..20.
            faceBeautyFilter.setEyeEnlargeLevel(enlargeLevel * 4);
            faceBeautyFilter.setJawSlimLevel(faceLiftLevel * 4);
            effects.add(faceBeautyFilter);
        }
        effects.add(blurGroup);
        effects.add(vignetteFilter);
        GPUImageFilterGroup group = (GPUImageFilterGroup) GPUImageFilterGroup.merge(effects);
        cameraPreview.setFilter(group.getFilterCount() == 0 ? null : group);
    }
}
