/*
 * Turns the camera preview into a GPUImage texture and adapts the camera's face data to the
 * orientation the preview is drawn in. The constructor reads the preview size and derives a
 * rotation from the display rotation, the camera facing and the sensor orientation. The first
 * getTextureInfo() call creates an external OES texture with a SurfaceTexture, hands it to the
 * camera manager and starts the preview. Every call then latches the newest frame and runs it
 * through a rotating filter. Faces are pulled from the manager on demand and mirrored for the
 * front camera. deleteTexture() frees the GL objects and makes the manager drop its faces.
 */
package com.lantavel.colorcam.engine.camera;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.engine.face.FaceDetectionSource;
import com.lantavel.colorcam.engine.face.FaceDetector.FaceInfo;

import jp.co.cyberagent.android.gpuimage.filter.CameraTextureFilter;
import jp.co.cyberagent.android.gpuimage.ImageTexture;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class CameraFrameRenderer extends ImageTexture implements FaceDetectionSource {

    private final CameraManager cameraManager;
    private final CameraTextureFilter filter = new CameraTextureFilter();
    private SurfaceTexture surfaceTexture;
    private ImageTexture.TextureInfo textureInfo;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private Rotation rotation;
    private int previewWidth;
    private int previewHeight;
    private FaceInfo[] faceBuffer;

    public CameraFrameRenderer(CameraManager cameraManager, SurfaceTexture.OnFrameAvailableListener listener) {
        this.cameraManager = cameraManager;
        Camera.Parameters params = cameraManager.getParameters();
        // Without parameters (no open camera), the listener, the preview size and the rotation are
        // all left unset.
        if (params != null) {
            frameListener = listener;
            Camera.Size sizeS = params.getPreviewSize();
            this.previewWidth = sizeS.width;
            this.previewHeight = sizeS.height;
            int degrees = DisplayUtils.getRotationDegrees();
            if (!cameraManager.isFrontFacing()) {
                // For the back camera the display angle is reversed. For example, display rotation
                // 0 on a back camera with sensor orientation 90 gives 360, then 360 % 360 = 0,
                // plus 90 = 90.
                degrees = 360 - degrees;
            }
            int angle = (degrees % 360) + cameraManager.getCameraOrientation();
            this.rotation = Rotation.fromInt(angle).rotate(cameraManager.isFrontFacing() ? 1 : 0);
        }
    }

    @Override
    protected ImageTexture.TextureInfo getTextureInfo() {
        // surfaceTexture doubles as the set-up flag. Setup happens lazily here because the GL
        // calls need the render thread's current context.
        if (surfaceTexture == null) {
            int[] textureIds = new int[1];
            GLES20.glGenTextures(1, textureIds, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            surfaceTexture = new SurfaceTexture(textureIds[0]);
            surfaceTexture.setOnFrameAvailableListener(frameListener);
            // setPreviewTexture and startPreview are queued in that order on the camera thread, so
            // the preview starts only after the texture is attached.
            cameraManager.setPreviewTexture(surfaceTexture);
            cameraManager.startPreview();
            textureInfo = new ImageTexture.TextureInfo(this, textureIds[0], previewWidth, previewHeight);
        }
        // updateTexImage latches the most recent camera frame into the OES texture before the
        // filter reads it.
        surfaceTexture.updateTexImage();
        filter.setRotation(rotation);
        return filter.process(textureInfo);
    }

    @Override
    protected int getWidth() {
        // When rotation.isSideways() holds, width and height swap; a 1280x720 preview reports 720x1280.
        return rotation.isSideways() ? previewHeight : previewWidth;
    }

    @Override
    protected int getHeight() {
        return rotation.isSideways() ? previewWidth : previewHeight;
    }

    @Override
    protected void deleteTexture() {
        if (surfaceTexture != null) {
            // Only the texture created here is deleted. The filter is destroyed in every case,
            // even when no texture was made.
            GLES20.glDeleteTextures(1, new int[]{textureInfo.getTextureId()}, 0);
            surfaceTexture.release();
            surfaceTexture = null;
            textureInfo = null;
        }
        filter.destroy();
        // Through clearFaces, this also removes the manager's preview buffer and callback; start()
        // is needed to enable detection again.
        resetFaces();
    }

    @Override
    public void start() {
        // Live face detection is driven by the manager's preview callback, which is set up on the
        // camera thread.
        cameraManager.enablePreviewCallback(com.tormerio.app.framework.AppContext.getContext());
    }

    public void resetFaces() {
        cameraManager.clearFaces();
    }

    @Override
    public FaceInfo[] getFaces() {
        FaceInfo[] faces = cameraManager.getFaces();
        if (faces == null || faces.length == 0) {
            return faces;
        }
        // faceBuffer is reused between calls and reallocated only when the face count changes, so
        // the next call overwrites the returned array and its objects.
        if (faceBuffer == null || faceBuffer.length != faces.length) {
            faceBuffer = new FaceInfo[faces.length];
        }
        boolean isFrontFacing = cameraManager.isFrontFacing();
        int r = cameraManager.getRotation();
        // Landmark x is mirrored across the frame width as the detector saw it, which is the
        // preview height when the detector's rotation is sideways. For example, with a 1280x720
        // preview and a sideways rotation, width is 720, so a front-camera landmark at x=100
        // becomes 620.
        int width = Rotation.fromInt(r).isSideways() ? previewHeight : previewWidth;
        for (int i = 0; i < faces.length; i++) {
            if (faceBuffer[i] == null) {
                faceBuffer[i] = new FaceInfo();
            }
            faceBuffer[i].faceId = faces[i].faceId;
            faceBuffer[i].score = faces[i].score;
            // Yaw, and below it landmark x, flip for the front camera; roll and landmark y are
            // handled separately.
            faceBuffer[i].yaw = isFrontFacing ? -faces[i].yaw : faces[i].yaw;
            // Roll is moved from the detector's rotation r (degrees turned into radians by
            // /180*PI) to this renderer's getRotation(); for the front camera, the detector part
            // is negated before the addition. Example: back camera, roll 0, r=90, getRotation()=0
            // gives 0 - PI/2 + 0 = -PI/2.
            faceBuffer[i].roll = isFrontFacing ? -(faces[i].roll - r / 180.f * (float) Math.PI) + (getRotation() / 180.f * (float) Math.PI) : faces[i].roll - (r / 180.f * (float) Math.PI) + (getRotation() / 180.f * (float) Math.PI);
            if (faceBuffer[i].landmarks == null) {
                faceBuffer[i].landmarks = new PointF[faces[i].landmarks.length];
            }
            for (int j = 0; j < faces[i].landmarks.length; j++) {
                if (faceBuffer[i].landmarks[j] == null) {
                    faceBuffer[i].landmarks[j] = new PointF();
                }
                faceBuffer[i].landmarks[j].x = isFrontFacing ? width - faces[i].landmarks[j].x : faces[i].landmarks[j].x;
                faceBuffer[i].landmarks[j].y = faces[i].landmarks[j].y;
            }
        }
        return faceBuffer;
    }

    @Override
    public int getRotation() {
        Rotation faceRotation = Rotation.fromInt(cameraManager.getRotation()).rotate(cameraManager.isFrontFacing() ? 1 : 0);
        // Expresses the detector's rotation relative to the preview rotation: the inverse of the
        // preview rotation combined with the face rotation, in degrees.
        return rotation.inverse().combine(faceRotation).getDegrees();
    }
}
