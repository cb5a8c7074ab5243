/*
 * Callbacks through which a slide gesture moves, animates, snaps back or slides out the locker.
 */
package com.welrovan.locker.slide;

public interface SlideListener {
	void onTouchEnd();

	void setPeekOffset(float offset);

	void setTargetPosition(int targetPosition);

	void animateTo(int offset, int targetPosition);

	void snapBack();

	void dragBy(int deltaY);

	void slideOut(int duration);
}
