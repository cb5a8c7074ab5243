/*
 * Serves a still bitmap as a GPUImage texture and runs face detection on it once, so a photo can
 * feed the same face-data interface as the live camera. start() creates a detector, copies the
 * bitmap's pixels into a byte buffer, detects faces and releases the detector. It then posts the
 * result to the listener on the main thread. getFaces() returns that stored result, and
 * getRotation() is always 0.
 */
package com.lantavel.colorcam.engine.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.engine.face.FaceDetectionSource;
import com.lantavel.colorcam.engine.face.FaceDetector;
import com.lantavel.colorcam.engine.face.FaceDetector.FaceInfo;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.BitmapTexture;

public class BitmapFaceRenderer extends BitmapTexture implements FaceDetectionSource {

    private boolean detected;
    private FaceInfo[] faces;
    private Context context;
    private FaceDetectListener faceListener;

    public BitmapFaceRenderer(Context context, Bitmap bitmap) {
        super(bitmap);
        this.context = context;
        // A null bitmap does not throw here; the exception is only passed to Crashlytics.logException.
        if (bitmap == null) {
            com.crashlytics.android.Crashlytics.logException(new NullPointerException());
        }
    }


    @Override
    protected void deleteTexture() {
        super.deleteTexture();
        // Each texture deletion ends with the onFrameRendered hook, which is empty in this class.
        onFrameRendered();
    }

    @Override
    public void start() {
        // detected is set before the work, so later calls return at once even if initialization
        // failed; detection is not retried.
        if (!detected) {
            detected = true;
            FaceDetector detector = FaceDetector.create();
            String errorCode = detector.initialize(context);
            if (errorCode != null) {
                Logger.error("SafeCamera", "Facepp init failed with error code:" + errorCode);
            } else {
                detector.setParam("detection_mode", 0);
                // bitmap is the source bitmap held by the superclass
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // rowBytes times height covers every row, including any padding; for example, a
                // 100x50 ARGB_8888 bitmap gives 400*50 = 20000 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
                bitmap.copyPixelsToBuffer(buffer);
                // The buffer's backing array is passed directly. faces stays null when nothing is
                // found, because the detector returns null for zero faces.
                faces = detector.detectFaces(buffer.array(), width, height, 3);
                detector.release();
                // Only a listener set before start() is notified, and only when initialization
                // succeeded; a listener set later has to call getFaces() itself.
                if (faceListener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> faceListener.onFacesDetected(faces));
                }
            }
        }
    }

    public void onFrameRendered() {

    }

    @Override
    public FaceInfo[] getFaces() {
        return faces;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    public void setFaceListener(FaceDetectListener listener) {
        this.faceListener = listener;
    }


    public interface FaceDetectListener {
        void onFacesDetected(FaceInfo[] faces);
    }
}
