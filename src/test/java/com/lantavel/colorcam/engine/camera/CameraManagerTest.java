/*
 * Checks that a camera opened through CameraManager has its shutter sound switched off only when
 * ShutterSoundSettings says so. Robolectric's camera is given a single back camera that allows the
 * sound to be disabled. open() drives the asynchronous open: it polls the callback flag while
 * idling the main looper, then reads the private camera and cameraHandler fields by reflection.
 * Before returning, it posts a marker task and waits for it to run, so that work queued during the
 * open has finished before the shadow camera is inspected.
 */
package com.lantavel.colorcam.engine.camera;

import android.hardware.Camera;
import android.os.Looper;

import com.lantavel.colorcam.settings.ShutterSoundSettings;
import com.tormerio.app.framework.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CameraManagerTest {

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Lets the shutter sound be disabled on this camera, which the first test relies on.
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void cameraOpenedAfterTheShutterSoundIsTurnedOffInSettingsIsMuted() throws Exception {
        // What the settings switch stores when turned off.
        ShutterSoundSettings.setShutterSoundDisabled(true);
        assertTrue(CameraManager.canDisableShutterSound());

        assertFalse(shadowOf(open()).isShutterSoundEnabled());
    }

    @Test
    public void cameraKeepsItsShutterSoundWhileTheSettingIsOn() throws Exception {
        assertTrue(shadowOf(open()).isShutterSoundEnabled());
    }

    /** Opens camera 0 and returns it once CameraManager's camera thread has finished with it. */
    private static Camera open() throws InterruptedException {
        CameraManager cameraManager = new CameraManager();
        // One-element arrays let the lambdas write results that the test thread can read.
        boolean[] opened = new boolean[1];
        cameraManager.open(0, success -> opened[0] = success);
        // Polls for at most about 5 seconds (500 passes of 10 ms), idling the main looper each
        // time so that callbacks posted to it run.
        for (int i = 0; i < 500 && !opened[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the camera opened", opened[0]);
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        // Anything the open posted to the camera thread has run once a later task runs.
        boolean[] drained = new boolean[1];
        ((android.os.Handler) ReflectionHelpers.getField(cameraManager, "cameraHandler")).post(() -> drained[0] = true);
        for (int i = 0; i < 500 && !drained[0]; i++) {
            Thread.sleep(10);
        }
        return camera;
    }
}
