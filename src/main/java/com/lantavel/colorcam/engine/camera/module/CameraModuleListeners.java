package com.lantavel.colorcam.engine.camera.module;

/**
 * Callbacks from CameraModule to the camera screen. All of them arrive on the main thread.
 */
public final class CameraModuleListeners {

    private CameraModuleListeners() {
    }

    public interface CameraErrorListener {
        /**
         * The camera could not be opened.
         */
        void onCameraError();
    }

    public interface CameraReadyListener {
        /**
         * A camera is open and its preview is bound; sent after every open, switch, ratio change
         * and restart.
         */
        void onCameraReady();

        /**
         * A focus point was set, as fractions 0..1 of the preview's width and height.
         */
        void showFocusAt(float xPercent, float yPercent);

        /**
         * Focusing ended; immediately is false when the focus ring may stay a while.
         */
        void hideFocusView(boolean immediately);
    }

    public interface VideoFinishListener {
        /**
         * A recording ended: video is where it was written (the caller's uri, or its file in the
         * camera album), null when the recording failed.
         */
        void onVideoFinished(android.net.Uri video);
    }
}
