/*
 * Turns vertical touch gestures on a view into SwipeCallback calls. Each event goes first to a
 * GestureDetector, whose fling listener can end a fast upward swipe at once. Otherwise down, move
 * and up/cancel events are tracked by raw screen Y. On release, the distance travelled, the
 * direction of the last movement and the screen height choose between completing the swipe,
 * sliding out or restoring. The mutable duration field is shared by onTouch and the fling
 * listener.
 */
package com.quatatro.lockscreen.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;

public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Whichever path ends the gesture assigns this before passing it on, so the initial 600 is
     * never passed to a callback.
     */
    private int duration = 600;
    private final int swipeRange = 600;
    private final int returnRange = 300;
    private float lastY;
    private float downY;
    private float dragThreshold;
    private float lastDeltaY;
    private int edgeOffset;
    private int position;
    private SwipeCallback callback;

    private GestureDetector gestureDetector;
    private int screenHeight;


    public SwipeTouchListener(int position, SwipeCallback callback) {
        this.position = position;
        gestureDetector = new GestureDetector(AppContext.getContext(), new FlingListener());

        edgeOffset = DisplayUtils.getNavigationBarSize(AppContext.getContext());
        this.callback = callback;
        screenHeight = DisplayUtils.getScreenHeight(AppContext.getContext());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            // A handled fling skips the switch, so the release branch below does not also end the
            // gesture, and onRelease is not called.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                callback.onPress(position);
                downY = event.getRawY();
                lastY = event.getRawY();
                // The threshold is 50dp plus the navigation bar height, and the view is shifted up
                // by that amount as soon as it is pressed.
                dragThreshold = DisplayUtils.dpToPx(50.0F) + edgeOffset;
                callback.translateBy(-dragThreshold);
                break;
            case MotionEvent.ACTION_MOVE:
                // This is the total offset from the press point, while lastDeltaY holds only the
                // step since the previous event and so records the direction.
                int deltaY = (int) (event.getRawY() - downY);
                lastDeltaY = event.getRawY() - lastY;
                lastY = event.getRawY();
                callback.dragBy(deltaY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float distance = Math.abs(event.getRawY() - downY);
                // Past a quarter of the screen while still moving up: finish the swipe
                if (distance > screenHeight / 4 && !(lastDeltaY >= 0)) {
                    // Longer drags animate faster: screen 2000 and distance 800 give 1200*600/2000
                    // = 360 ms.
                    duration = (int) ((screenHeight - distance) * swipeRange / (float) screenHeight);
                    if (duration < 0) {
                        duration = 100;
                    }
                    callback.animateTo(duration, position);
                } else if (distance > dragThreshold) {
                    // The duration grows with distance: 400 px on a 2000 px screen gives
                    // 400*300*2/2000 = 120 ms.
                    callback.slideOut((int) (distance * returnRange * 2 / (float) screenHeight));
                } else {
                    callback.restore();
                }
                // These are cleared so the next press starts from fresh values.
                dragThreshold = 0;
                downY = 0;
                callback.onRelease();
                break;
        }
        return false;
    }


    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Eight times the system's minimum fling velocity, in pixels per second.
         */
        private final int minFlingVelocity = 8 * ViewConfiguration.get(AppContext.getContext()).getScaledMinimumFlingVelocity();

        public FlingListener() {
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Fast upward fling finishes the swipe, quicker for higher velocity
            if (-velocityY > minFlingVelocity) {
                // A minimum of 400 and a velocity of -1600 give 600*400/1600 = 150 ms; a velocity
                // of -4000 gives 60 ms, which is doubled to 120 below.
                duration = (int) (swipeRange * (((float) minFlingVelocity) / -velocityY));
                if (duration < 0) {
                    duration = 100;
                }
                if (duration < 100) {
                    duration *= 2;
                }
                callback.animateTo(duration, position);
                return true;
            }
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }
}
