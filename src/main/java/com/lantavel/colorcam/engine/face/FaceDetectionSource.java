/*
 * Common contract for camera and bitmap face sources: start detection, then read the faces and
 * their rotation.
 */
package com.lantavel.colorcam.engine.face;

public interface FaceDetectionSource {
    void start();

    FaceDetector.FaceInfo[] getFaces();

    int getRotation();
}
