/*
 * Turns two-finger pinches into scale factors for a ScaleListener, measuring the distance between
 * the first two pointers from the moment a second finger lands.
 */
package com.dormedex.common.widget;

import android.view.MotionEvent;
import android.view.View;

public class ScaleGestureHandler {
	public interface ScaleListener {
		public void onScale(View view, float factor);

		public void onScaleEnd();

		public void onScaleBegin(View view);
	}

	private boolean scaling = false;

	/**
	 * Pointer distance when scaling began; the divisor in the scale formula.
	 */
	float initialSpan = 1;
	/**
	 * 1 while a pinch is active and 0 otherwise; only 1 lets move events report a scale.
	 */
	int scaleState = 0;

	private ScaleListener listener;

	public ScaleGestureHandler(ScaleListener scaleListener) {
		listener = scaleListener;
	}

	private static float getSpan(MotionEvent event) {
		// Fewer than two pointers give a span of 0, which never passes the start threshold.
		if (MotionEventCompat.getPointerCount(event) < 2)
			return 0;
		float x = MotionEventCompat.getPointerX(event, 0) - MotionEventCompat.getPointerX(event, 1);
		float y = MotionEventCompat.getPointerY(event, 0) - MotionEventCompat.getPointerY(event, 1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public boolean onTouch(View view, MotionEvent event) {
		if (!MotionEventCompat.supportsMultiTouch()) {
			return false;
		}

		int ptrCount = MotionEventCompat.getPointerCount(event);
		switch (MotionEventCompat.getActionMasked(event)) {

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			initialSpan = getSpan(event);
			if (initialSpan > 10) {
				scaleState = 1;
				scaling = true;
				// Stops the parent view from taking over the rest of the gesture.
				view.getParent().requestDisallowInterceptTouchEvent(true);

				listener.onScaleBegin(view);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			scaleState = 0;
			scaling = false;

			view.getParent().requestDisallowInterceptTouchEvent(false);
			listener.onScaleEnd();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A release while two or more pointers are still counted keeps the pinch going.
			if (!scaling || ptrCount >= 2) {
				return false;
			}
			scaleState = 0;

			view.getParent().requestDisallowInterceptTouchEvent(false);

			scaling = false;
			listener.onScaleEnd();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (scaleState != 1) {
				return false;
			}
			float move = getSpan(event);
			// Spans of 5 or less are ignored.
			if (move > 5) {
				// Example: with an initial span of 100 and a span of 160, deltaSpan is 0.6 and
				// scale is 1.2; a span of 40 gives 0.8.
				float deltaSpan = (move - initialSpan) / initialSpan;
				float scale = 1 + deltaSpan / 3;

				listener.onScale(view, scale);
			}
			return true;

		default:
			return false;
		}
	}
}
