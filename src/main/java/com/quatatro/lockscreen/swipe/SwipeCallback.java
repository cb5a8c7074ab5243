/*
 * Steps a touch listener reports during a vertical swipe: press, drag, release and the closing
 * animation.
 */
package com.quatatro.lockscreen.swipe;

public interface SwipeCallback {
    void onPress(int position);

    void dragBy(int deltaY);

    void translateBy(float deltaY);

    void onRelease();

    void slideOut(int duration);

    void restore();

    void animateTo(int duration, int position);
}
