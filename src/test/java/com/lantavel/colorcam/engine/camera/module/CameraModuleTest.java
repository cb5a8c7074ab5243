/*
 * Exercises CameraModule over Robolectric's cameras: a back camera turned 90 degrees with torch,
 * zoom and three preview sizes, and a front camera turned 270. setUp builds the module and wires
 * its ready, error and video listeners to Screen, which counts callbacks and records focus calls.
 * Every test except the beauty-level one first calls resumeAndWait. Because cameras open off the
 * main thread, waitForCamera sleeps and idles the main looper until the ready count is reached.
 * Camera state is checked through cameraManager.getParameters and the shadows of the camera,
 * recorder and sound.
 */
package com.lantavel.colorcam.engine.camera.module;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.lantavel.colorcam.CameraSettings;
import com.lantavel.colorcam.engine.camera.CameraManager;
import com.lantavel.colorcam.engine.camera.CameraPreview;
import com.lantavel.colorcam.settings.ShutterSoundSettings;
import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera module over Robolectric's camera. The GL side of the preview (drawing and reading
 * back frames) is played by ShadowGpuPreview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, qualifiers = "w360dp-h640dp",
        shadows = ShadowGpuPreview.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class CameraModuleTest {

    private CameraManager cameraManager;
    private CameraModule module;
    /**
     * One listener object per test; its counters start at zero and only increase.
     */
    private final Screen screen = new Screen();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back sensor is turned 90 degrees, which the focus test's coordinate mapping depends
        // on.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The back camera has a torch, zoom and a wide preview size besides the default 4:3 ones.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("flash-mode-values", "off,torch");
        // Two 4:3 sizes and one 16:9 size, so the ratio test can see the choice change from the
        // wide size to a 4:3 one.
        parameters.set("preview-size-values", "320x240,640x480,1280x720");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        // Zoom ratios are in hundredths (1x, 1.5x and 2x), and max-zoom 2 is the index of the last
        // one.
        parameters.set("zoom-ratios", "100,150,200");
        parameters.set("zoom", "0");
        // Released so that the camera is free when the module opens it.
        camera.release();

        cameraManager = new CameraManager();
        module = new CameraModule(cameraManager, new CameraPreview(RuntimeEnvironment.getApplication()));
        module.setCameraReadyListener(screen);
        // Errors and finished videos are only counted, so tests can assert exact numbers.
        module.setCameraErrorListener(() -> screen.errors++);
        module.setVideoFinishListener(video -> screen.videosFinished++);
    }

    @Test
    public void photoIsThePreviewAsShownWithTheShutterSound() throws Exception {
        resumeAndWait();

        Bitmap photo = module.captureBitmap(true);

        // The photo's width equals the read-back frame's width, which shows it was taken from the
        // preview as shown.
        assertEquals(ShadowGpuPreview.FRAME_WIDTH, photo.getWidth());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void photoIsSilentWhenTheShutterSoundIsSwitchedOff() throws Exception {
        // Set before the camera opens, so the module sees it from the start.
        ShutterSoundSettings.setShutterSoundDisabled(true);
        resumeAndWait();

        assertNotNull(module.captureBitmap(true));

        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void videoIsRecordedIntoTheCameraAlbumAndReportedWhenStopped() throws Exception {
        resumeAndWait();

        // startRecording returns true once recording has begun.
        assertTrue(module.startRecording(null));
        MediaRecorder recorder = ReflectionHelpers.getField(module, "recorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        File video = new File(shadowRecorder.getOutputPath());
        // The video goes to the Camera folder under the public DCIM directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
                video.getParentFile());
        // The name is VID_, eight digits, an underscore and six digits, ending in .mp4.
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));

        module.stopRecording();

        assertFalse(module.isRecording());
        assertEquals(1, screen.videosFinished);
        // Stopping also releases the recorder, not only ends the recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
    }

    @Test
    public void beautyLevelsAreKeptInCameraSettingsForTheNextCamera() {
        // No camera is opened here: the levels are stored in CameraSettings.
        module.setEnlargeLevel(3);
        module.setFaceLiftLevel(2);
        module.setSkinLevel(4);

        // what the camera screen reads back to decide on face detection
        assertEquals(3, CameraSettings.getEyeEnlargeLevel());
        assertEquals(2, CameraSettings.getFaceLiftLevel());
        // A new module on the same manager reads the three levels back from settings.
        CameraModule next = new CameraModule(cameraManager, new CameraPreview(RuntimeEnvironment.getApplication()));
        assertEquals(3, next.getEnlargeLevel());
        assertEquals(2, next.getFaceLiftLevel());
        assertEquals(4, next.getSkinLevel());
    }

    @Test
    public void switchingOpensTheFrontCameraAndTellsTheScreenAgain() throws Exception {
        resumeAndWait();
        assertFalse(module.isFrontCamera());

        module.switchCamera();
        // Switching reopens the camera, so a second ready callback is expected.
        waitForCamera(2);

        assertTrue(module.isFrontCamera());
        assertEquals(0, screen.errors);
    }

    @Test
    public void ratioFourThreeTakesAFourThreePreviewSizeAndFullScreenTheScreensShape() throws Exception {
        resumeAndWait();
        // With the default ratio, the module picks the 1280 (16:9) size.
        assertEquals(1280, cameraParameters().getPreviewSize().width);

        module.nextPreviewRatio();
        // The ratio change reopens the camera, giving a second ready callback.
        waitForCamera(2);

        assertEquals(CameraModule.PreviewRatio.Ratio4_3, module.getPreviewRatio());
        // 640x480 is chosen from the two 4:3 sizes rather than 320x240.
        assertEquals(640, cameraParameters().getPreviewSize().width);
        module.nextPreviewRatio();
        // Two more steps reach Fullscreen; nothing here waits for a reopen.
        module.nextPreviewRatio();
        assertEquals(CameraModule.PreviewRatio.Fullscreen, module.getPreviewRatio());
    }

    @Test
    public void flashLightsTheTorchAndSwitchesItOff() throws Exception {
        resumeAndWait();
        // Available because the torch is listed among the flash modes.
        assertTrue(module.isFlashAvailable());

        module.toggleFlashMode();
        assertTrue(module.isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());

        module.toggleFlashMode();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters().getFlashMode());
    }

    @Test
    public void tapFocusesOnThePointAndTheRingGoesWhenFocusEnds() throws Exception {
        resumeAndWait();

        // right edge, middle height of the portrait preview: the sensor (turned 90) has it at
        // the middle of its top edge
        module.setFocusPoint(1f, 0.5f);
        module.autoFocus();
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        // The autofocus request is made on the camera thread, so the test polls for it for up to
        // about 5 seconds.
        for (int i = 0; i < 500 && !shadowOf(camera).hasRequestedAutoFocus(); i++) {
            Thread.sleep(10);
        }
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Lets the work that the focus callback posted to the main thread reach Screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1f, screen.focusX, 0f);
        List<Camera.Area> areas = cameraParameters().getFocusAreas();
        // The tap maps to (0, -1000) in the -1000..1000 area space. A ±100 box around that point
        // runs from -1100 to -900 vertically and is cut at the -1000 limit, giving a box 200 wide
        // and 100 high.
        assertEquals(new Rect(-100, -1000, 100, -900), areas.get(0).rect);
        assertTrue(screen.focusHidden);
    }

    @Test
    public void exposureBarRunsFromLowestToHighestCompensation() throws Exception {
        resumeAndWait();

        // The bar position maps linearly from the camera's lowest compensation to its highest: 100
        // gives 6, 0 gives -6, and 50 gives -6 + 0.5 × 12 = 0.
        module.setExposureCompensation(100, true);
        assertEquals(6, cameraParameters().getExposureCompensation());
        module.setExposureCompensation(0, true);
        assertEquals(-6, cameraParameters().getExposureCompensation());
        module.setExposureCompensation(50, false);
        assertEquals(0, cameraParameters().getExposureCompensation());
    }

    @Test
    public void zoomStepsThroughTheCamerasRatios() throws Exception {
        resumeAndWait();
        // Comes from max-zoom in the parameters set in setUp.
        assertEquals(2, module.getMaxZoom());

        module.setZoom(2);

        assertEquals(2, module.getZoom());
        assertEquals(2, cameraParameters().getZoom());
        // Index 2 is ratio 200, that is 2x.
        assertEquals(Integer.valueOf(200), module.getZoomRatios().get(2));
    }

    private void resumeAndWait() throws InterruptedException {
        module.resume();
        waitForCamera(1);
    }

    /** Waits until the screen has been told `times` times that a camera is ready. */
    private void waitForCamera(int times) throws InterruptedException {
        for (int i = 0; i < 500 && screen.ready < times; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exact count, so an extra ready callback also fails the test.
        assertEquals(times, screen.ready);
    }

    /** The parameters the camera holds, once everything posted to the camera thread has run. */
    private Camera.Parameters cameraParameters() {
        return cameraManager.getParameters();
    }

    /**
     * Implements the ready listener; the error and video counts are incremented by the lambdas
     * given in setUp.
     */
    private static class Screen implements CameraModuleListeners.CameraReadyListener {
        int ready;
        int errors;
        int videosFinished;
        /**
         * Starts at -1 so the focus test can tell that showFocusAt was called with 1.
         */
        float focusX = -1;
        boolean focusHidden;

        @Override
        public void onCameraReady() {
            ready++;
        }

        @Override
        public void showFocusAt(float xPercent, float yPercent) {
            focusX = xPercent;
        }

        @Override
        public void hideFocusView(boolean immediately) {
            focusHidden = true;
        }
    }
}
