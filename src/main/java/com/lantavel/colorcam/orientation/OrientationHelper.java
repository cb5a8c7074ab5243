package com.lantavel.colorcam.orientation;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held, in steps of 90 degrees, while enabled. The camera screen stays
 * in portrait and turns its icons and pictures by these steps instead.
 */
public class OrientationHelper {

    /**
     * How the device is held; the angle is the sensor's clockwise turn from upright.
     */
    public enum Orientation {
        PORTRAIT(0), LANDSCAPE_LEFT_UP(90), PORTRAIT_UPSIDE_DOWN(180), LANDSCAPE_RIGHT_UP(270);

        private final int deviceAngle;

        Orientation(int deviceAngle) {
            this.deviceAngle = deviceAngle;
        }
    }

    public interface OrientationListener {
        void onOrientationChanged(Orientation orientation);
    }

    private final OrientationEventListener eventListener;
    private Orientation orientation = Orientation.PORTRAIT;
    private OrientationListener listener;

    public OrientationHelper(Activity activity) {
        eventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle == ORIENTATION_UNKNOWN) {
                    return;
                }
                onAngleChanged(angle);
            }
        };
    }

    /**
     * A new step is taken only once the angle is more than 60 degrees from the current one, so a
     * device held near 45 degrees does not flip back and forth.
     */
    void onAngleChanged(int angle) {
        int distance = Math.abs(angle - orientation.deviceAngle) % 360;
        if (Math.min(distance, 360 - distance) <= 60) {
            return;
        }
        Orientation next = Orientation.values()[((angle + 45) / 90) % 4];
        if (next != orientation) {
            orientation = next;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }
    }

    public void setOrientationListener(OrientationListener listener) {
        this.listener = listener;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * The counter-turn, clockwise in degrees, that makes screen content upright for the given
     * orientation: a device turned 90 degrees clockwise needs 270.
     */
    public static int toDegrees(Orientation orientation) {
        return (360 - orientation.deviceAngle) % 360;
    }

    /**
     * toDegrees of the current orientation.
     */
    public int getRotation() {
        return toDegrees(orientation);
    }

    public void enable() {
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void disable() {
        eventListener.disable();
    }
}
