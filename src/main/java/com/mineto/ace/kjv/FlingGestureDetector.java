/*
 * Turns a mostly horizontal fling that is fast enough into a chapter move on the given activity. A
 * fling that fails the distance, speed or drift limits returns false and is left unhandled.
 */
package com.mineto.ace.kjv;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A horizontal fling on the verse list: to the left goes to the next chapter, to the right to the
 * previous one. Other gestures are left to the list, so taps still select rows.
 */
public class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private final ActionBarThemeActivity activity;

	public FlingGestureDetector(ActionBarThemeActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Rejects the fling when e1 is null, when the vertical drift exceeds SWIPE_MAX_OFF_PATH,
		// or when the flick is too slow.
		if (e1 == null || Math.abs(e1.getY() - e2.getY()) > Consts.SWIPE_MAX_OFF_PATH
				|| Math.abs(velocityX) <= Consts.SWIPE_THRESHOLD_VELOCITY) {
			return false;
		}
		// A start to the right of the end means the swipe went left.
		if (e1.getX() - e2.getX() > Consts.SWIPE_MIN_DISTANCE) {
			activity.moveNext();
			return true;
		} else if (e2.getX() - e1.getX() > Consts.SWIPE_MIN_DISTANCE) {
			activity.movePrevious();
			return true;
		}
		return false;
	}
}
