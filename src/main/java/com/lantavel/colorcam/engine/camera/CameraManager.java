/*
 * Owns a legacy android.hardware.Camera and runs every camera call on a private camera-action
 * handler thread. Results come back on the main thread, or, for the few calls that return a value,
 * a semaphore blocks the caller until the camera thread answers. open() must come first, and most
 * other calls do nothing while no camera is open. Once enablePreviewCallback() has set up a
 * detector, each preview frame goes to a separate face-detect thread; its result is stored for
 * getFaces(), and its buffer goes back to the camera. close() releases the camera, then the
 * detector, its thread and any pending main-thread posts.
 */
package com.lantavel.colorcam.engine.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.lantavel.colorcam.engine.face.FaceDetector;
import com.lantavel.colorcam.settings.ShutterSoundSettings;
import com.lantavel.colorcam.engine.face.FaceDetector.FaceInfo;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class CameraManager implements Camera.PreviewCallback {

    /**
     * camera is assigned and used only inside tasks posted to cameraHandler, so those tasks run
     * one at a time in posting order.
     */
    private Camera camera = null;
    private Handler mainHandler;
    private Handler cameraHandler = null;

    private FaceDetector faceDetector;
    private HandlerThread detectThread;
    private Handler detectHandler;
    /**
     * previewBuffer is the single buffer cycled with the camera; a non-null value also means the
     * preview callback is installed.
     */
    private byte[] previewBuffer;
    /**
     * Written on the detect thread, cleared on the camera thread, and read by getFaces() from
     * whichever thread calls it.
     */
    private FaceInfo[] faces;
    private FaceDetectedCallback faceCallback;

    private int cameraOrientation;
    private int displayRotation;
    private boolean frontFacing;

    public CameraManager() {
        HandlerThread cameraThread = new HandlerThread("camera-action");
        cameraThread.start();
        this.cameraHandler = new Handler(cameraThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void open(int cameraId, CameraOpenCallback callback) {
        cameraHandler.post(() -> {
            // Opening again first drops the previous camera and its buffer; the detector and its
            // thread are kept.
            if (camera != null) {
                releasePreviewBuffer();
                camera.release();
                camera = null;
            }
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                cameraOrientation = cameraInfo.orientation;
                frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                camera = Camera.open(cameraId);
                // The user's shutter-sound setting applies to every camera opened.
                if (ShutterSoundSettings.isShutterSoundDisabled()) {
                    disableShutterSound();
                }
            } catch (RuntimeException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
            // A failed open leaves camera null, so a given callback still runs on the main thread,
            // with false.
            boolean success = camera != null;
            if (callback != null) {
                mainHandler.post(() -> callback.onOpened(success));
            }
        });
    }

    public void close() {
        cameraHandler.post(() -> {
            if (camera != null) {
                releasePreviewBuffer();
                camera.release();
                camera = null;
            }
            release();
        });
    }

    public void setAutoFocusMoveCallback(final Camera.AutoFocusMoveCallback autoFocusMoveCallback) {
        cameraHandler.post(() -> {
            if (camera != null) {
                camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
            }
        });
    }

    void setPreviewTexture(SurfaceTexture surfaceTexture) {
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });
    }

    private void returnBuffer(byte[] data) {
        cameraHandler.post(() -> {
            // The identity check skips buffers from before a release or a size change, so a stale
            // array is never queued again.
            if (camera != null && previewBuffer == data) {
                camera.addCallbackBuffer(data);
            }
        });
    }

    void startPreview() {
        // created on the calling thread so the report carries the caller's stack trace
        RuntimeException exception = new RuntimeException();
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    camera.startPreview();
                } catch (RuntimeException e) {
                    com.crashlytics.android.Crashlytics.logException(exception);
                }
            }
        });
    }

    public Camera.Parameters getParameters() {
        final Camera.Parameters[] parameters = new Camera.Parameters[1];
        // Blocks the caller until the camera thread has run the task and returns null when no
        // camera is open or the call failed. It must not be called from the camera thread itself,
        // because the task would wait behind the blocked caller forever.
        Semaphore s = new Semaphore(0);
        RuntimeException exception = new RuntimeException();
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    parameters[0] = camera.getParameters();
                } catch (RuntimeException e) {
                    com.crashlytics.android.Crashlytics.logException(exception);
                }
            }
            s.release();
        });

        try {
            // If interrupted, this returns without waiting, possibly with null.
            s.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return parameters[0];
    }

    public void setParameters(Camera.Parameters parameters) {
        RuntimeException exception = new RuntimeException();
        cameraHandler.post(() -> {
            if (camera != null) {
                // setting parameters sometimes fails; retry once and report the outcome
                for (int i = 0; i < 2; i++) {
                    try {
                        camera.setParameters(parameters);
                        // A success on the second attempt is still logged with the caller's trace;
                        // a failure on the second attempt returns without touching the buffer.
                        if (i == 1) {
                            com.crashlytics.android.Crashlytics.log("Retry Success");
                            com.crashlytics.android.Crashlytics.logException(exception);
                        }
                        break;
                    } catch (RuntimeException e) {
                        if (i == 1) {
                            com.crashlytics.android.Crashlytics.log("Retry Failed");
                            com.crashlytics.android.Crashlytics.logException(exception);
                            return;
                        }
                    }
                }
                // A new preview size or format changes the frame length, so an installed buffer is
                // replaced with one sized from the new parameters; the old one is then dropped by
                // returnBuffer's identity check.
                if (hasPreviewBuffer()) {
                    try {
                        previewBuffer = createPreviewBuffer(parameters);
                        camera.addCallbackBuffer(previewBuffer);
                    } catch (Throwable t) {
                        com.crashlytics.android.Crashlytics.logException(t);
                    }
                }
            }
        });
    }

    public void setFaceCallback(FaceDetectedCallback faceCallback) {
        this.faceCallback = faceCallback;
    }

    public void autoFocus(AutoFocusCallback callback) {
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    // On error, or with no camera, the callback runs on the camera thread with
                    // false, not on the main thread.
                    if (callback == null) {
                        camera.autoFocus(null);
                    } else {
                        camera.autoFocus((success, camera) -> callback.onAutoFocus(success));
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAutoFocus(false);
                    }
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            } else if (callback != null) {
                callback.onAutoFocus(false);
            }
        });
    }

    public void cancelAutoFocus() {
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Static and independent of the open camera: returns true only if every camera reports it can
     * disable its shutter sound. With no cameras the result is true, and any error gives false.
     */
    public static boolean canDisableShutterSound() {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo;
            for (int i = 0; i < numberOfCameras; i++) {
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (!cameraInfo.canDisableShutterSound) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            return false;
        }
    }

    public void disableShutterSound() {
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    camera.enableShutterSound(false);
                } catch (RuntimeException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });
    }

    void enablePreviewCallback(Context context) {
        cameraHandler.post(() -> {
            if (camera != null) {
                // The detector and its thread are created on first use. If initialization fails,
                // faceDetector stays null and no callback is installed, so a later call tries
                // again.
                if (faceDetector == null) {
                    initFaceDetector(context);
                }
                // hasPreviewBuffer makes repeat calls harmless, because the callback and the
                // buffer are installed only once.
                if (faceDetector != null && !hasPreviewBuffer()) {
                    try {
                        camera.setPreviewCallbackWithBuffer(this);
                        previewBuffer = createPreviewBuffer(camera.getParameters());
                        camera.addCallbackBuffer(previewBuffer);
                    } catch (Throwable t) {
                        com.crashlytics.android.Crashlytics.logException(t);
                    }
                }
            }
        });
    }

    private boolean hasPreviewBuffer() {
        return previewBuffer != null;
    }

    private byte[] createPreviewBuffer(Camera.Parameters parameters) {
        Camera.Size previewSize = parameters.getPreviewSize();
        int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
        // The size is width*height*bitsPerPixel/8; for example, 1280x720 NV21 at 12 bits gives
        // 1280*720*12/8 = 1382400 bytes.
        return new byte[previewSize.height * previewSize.width * bitsPerPixel / 8];
    }

    private void releasePreviewBuffer() {
        if (hasPreviewBuffer()) {
            // With previewBuffer null, frames already handed out fail returnBuffer's identity
            // check and are not queued again.
            camera.setPreviewCallbackWithBuffer(null);
            previewBuffer = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The detector is captured locally, so release() nulling the field does not affect a
            // task already posted.
            FaceDetector detector = faceDetector;
            // Detection runs off the camera thread. With a single buffer, the camera delivers no
            // new frame until returnBuffer posts this one back.
            detectHandler.post(() -> {
                // faces is null when nothing is found, so the face callback then gets false.
                faces = detector.detectFaces(data, size.width, size.height, 2);
                boolean detected = faces != null;
                mainHandler.post(() -> {
                    if (faceCallback != null) {
                        faceCallback.onFaceDetected(detected);
                    }
                });
                returnBuffer(data);
            });
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    void clearFaces() {
        cameraHandler.post(() -> {
            // This acts only once a detector exists, and it also drops the buffer and the
            // callback, so frame detection stops until enablePreviewCallback runs again.
            if (faceDetector != null) {
                if (camera != null) {
                    releasePreviewBuffer();
                }
                faces = null;
            }
        });
    }

    private void initFaceDetector(Context context) {
        faceDetector = FaceDetector.create();
        // initialize returns null on success and an error string otherwise.
        String errorCode = faceDetector.initialize(context);
        if (errorCode != null) {
            Log.e("SafeCamera", "Facepp init failed with error code:" + errorCode);
            faceDetector = null;
        } else {
            faceDetector.setParam("rotation", getRotation());
        }
        if (faceDetector != null) {
            detectThread = new HandlerThread("face-detect");
            detectThread.start();
            detectHandler = new Handler(detectThread.getLooper());
        }
    }

    private void release() {
        if (faceDetector != null) {
            FaceDetector detector = faceDetector;
            // The detector is released on its own thread, after any detection still queued;
            // quitSafely lets those queued tasks run first.
            detectHandler.post(detector::release);
            faceDetector = null;
        }
        if (detectThread != null) {
            detectThread.quitSafely();
            detectThread = null;
            detectHandler = null;
        }
        if (mainHandler != null) {
            // Drops pending face and open callbacks still waiting on the main thread.
            mainHandler.removeCallbacksAndMessages(null);
        }
        faces = null;
    }

    FaceInfo[] getFaces() {
        return faces;
    }

    public int getRotation() {
        // Front: (orientation + display) % 360; back: (orientation - display + 360) % 360. For
        // example, sensor 270 with display 90 gives 0 for the front camera and 180 for the back
        // camera.
        return frontFacing ? (cameraOrientation + displayRotation) % 360 : (cameraOrientation - displayRotation + 360) % 360;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
        // The new value is pushed to the detector on the camera thread, in order with other camera
        // tasks; getRotation() reads displayRotation when the task runs.
        cameraHandler.post(() -> {
            if (faceDetector != null) {
                faceDetector.setParam("rotation", getRotation());
            }
        });
    }

    /**
     * Hands the open camera to the recorder and starts recording the preview size with sound into
     * outputFile, or outputPath when there is no file. Blocks until the camera thread answers;
     * false when no camera is open or the recorder refused, and then the camera is locked again.
     */
    public boolean startRecording(MediaRecorder recorder, String outputPath, FileDescriptor outputFile, int orientationHint) {
        final boolean[] started = new boolean[1];
        Semaphore s = new Semaphore(0);
        cameraHandler.post(() -> {
            if (camera != null) {
                try {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // unlock() must precede setCamera so the recorder can use the camera. The
                    // setters then follow the order MediaRecorder requires: sources, then format,
                    // then encoders and sizes, then output, then prepare.
                    camera.unlock();
                    recorder.setCamera(camera);
                    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setVideoSize(size.width, size.height);
                    recorder.setVideoFrameRate(30);
                    // The bit rate is four times the pixel count in bits per second; for example,
                    // 1920x1080 gives 8294400.
                    recorder.setVideoEncodingBitRate(size.width * size.height * 4);
                    recorder.setOrientationHint(orientationHint);
                    if (outputFile != null) {
                        recorder.setOutputFile(outputFile);
                    } else {
                        recorder.setOutputFile(outputPath);
                    }
                    recorder.prepare();
                    recorder.start();
                    started[0] = true;
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    recorder.reset();
                    // On failure, the recorder is reset and the camera locked again so that camera
                    // calls work again.
                    camera.lock();
                }
            }
            s.release();
        });
        s.acquireUninterruptibly();
        return started[0];
    }

    /**
     * Stops and releases the recorder and takes the camera back. Blocks until done; false when
     * the recording could not be finished (too short or failed), so its file is not usable.
     */
    public boolean stopRecording(MediaRecorder recorder) {
        final boolean[] stopped = new boolean[1];
        Semaphore s = new Semaphore(0);
        cameraHandler.post(() -> {
            try {
                recorder.stop();
                stopped[0] = true;
            } catch (RuntimeException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
            // The recorder is released even when stop fails, so each recording needs a new
            // recorder.
            recorder.release();
            if (camera != null) {
                camera.lock();
            }
            s.release();
        });
        s.acquireUninterruptibly();
        return stopped[0];
    }

    public interface FaceDetectedCallback {
        void onFaceDetected(boolean hasFace);
    }

    public interface CameraOpenCallback {
        void onOpened(boolean success);
    }

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }
}
