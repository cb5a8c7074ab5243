/*
 * Turns vertical drags and fast upward flings into calls on a SlideListener. A down event sets the
 * target and peek offset, and move events report the drag distance. On up or cancel, the code
 * animates, slides out or snaps back, chosen by the drag distance and the direction of the last
 * move. A fling animates straight away.
 */
package com.welrovan.locker.slide;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.display.DisplayUtils;

public class SlideTouchListener implements OnTouchListener {
	private float downY;
	private float lastY;
	private final int maxDistance = 600;
	private final int stepDistance = 300;
	private int offset = maxDistance;
	private SlideListener listener;
	private float deltaY;
	private int targetPosition;
	private float threshold;
	private int screenHeight;
	private GestureDetector gestureDetector;
	private int baseOffset;

	public SlideTouchListener(int targetPosition, SlideListener listener) {
		this.targetPosition = targetPosition;
		gestureDetector = new GestureDetector(AppContext.getContext(), new FlingListener());
		baseOffset = DisplayUtils.getNavigationBarSize(AppContext.getContext());
		this.listener = listener;
		screenHeight = DisplayUtils.getScreenHeight(AppContext.getContext());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	// When the detector consumes an event, such as the up event of a fling, the switch below
    	// is skipped for that event.
    	if (gestureDetector.onTouchEvent(event)) {
    		return false;
    	}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.setTargetPosition(targetPosition);
			downY = event.getRawY();
			lastY = event.getRawY();
			// The threshold is 50 dp plus the navigation bar height, and the listener peeks upward
			// by that amount.
			threshold = DisplayUtils.dpToPx(50.0F) + baseOffset;
			listener.setPeekOffset(-threshold);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float offsetY = Math.abs(event.getRawY() - downY);
			// An upward release of more than a quarter screen animates: on a 2000 px screen, a
			// drag of 800 px gives (2000-800)*600/2000 = 360.
			if (offsetY > screenHeight / 4
					&& !(deltaY >= 0)) {
				offset = (int) ((screenHeight - offsetY) * maxDistance / screenHeight);
				if (offset < 0) {
					offset = 100;
				}
				listener.animateTo(offset, targetPosition);
			} else if (offsetY > threshold) {
				listener.slideOut((int) (offsetY * stepDistance * 2 / screenHeight));
			} else {
				listener.snapBack();
			}
			threshold = 0;
			downY = 0;
			listener.onTouchEnd();
			break;
		case MotionEvent.ACTION_MOVE:
			int offsetY1 = (int) (event.getRawY() - downY);
			deltaY = event.getRawY() - lastY;
			lastY = event.getRawY();
			listener.dragBy(offsetY1);
			break;
		default:
			break;

		}
		return false;
	}

	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Eight times the system minimum, so only fast flings count.
		 */
		private final int minFlingVelocity = ViewConfiguration.get(AppContext.getContext()).getScaledMinimumFlingVelocity() * 8;

		public FlingListener() {
			super();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Upward flings have a negative velocityY. Faster flings give smaller offsets: with a
			// minimum of 400, a speed of 1600 gives 150, and a speed of 4000 gives 60, which is
			// doubled to 120.
			if (-velocityY > minFlingVelocity) {
				offset = (int) (maxDistance * (minFlingVelocity / -velocityY));
				if (offset < 0) {
					offset = 100;
				}
				if (offset < 100) {
					offset = offset * 2;
				}
				listener.animateTo(offset, targetPosition);
				return true;
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
