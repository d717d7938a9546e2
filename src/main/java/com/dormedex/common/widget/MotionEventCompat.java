/*
 * Wraps the multi-pointer MotionEvent calls behind a level found once by reflection, falling back
 * to single-pointer answers on older platforms.
 */
package com.dormedex.common.widget;

import android.view.MotionEvent;

public class MotionEventCompat {
	private static int apiLevel;

	static {
		// apiLevel ends as 0, 5 or 8: 5 when getPointerId exists and 8 when getActionIndex also
		// does; a missing method stops the probe at the last level reached.
		try {
			MotionEvent.class.getMethod("getPointerId", int.class);
			apiLevel = 5;
			MotionEvent.class.getMethod("getActionIndex", new Class[]{});
			apiLevel = 8;
		} catch (NoSuchMethodException ex) {
		}
	}

	private static class PointerHelper {
		public static float getX(MotionEvent ev, int ptrIndex) {
			return ev.getX(ptrIndex);
		}

		public static int getPointerCount(MotionEvent ev) {
			return ev.getPointerCount();
		}

		public static float getY(MotionEvent ev, int ptrIndex) {
			return ev.getY(ptrIndex);
		}
	}

	private static class ActionMaskedHelper {
		public static int getActionMasked(MotionEvent ev) {
			return ev.getActionMasked();
		}
	}

	public static boolean supportsMultiTouch() {
		// As only 0, 5 or 8 can be set, this holds only at 8.
		return apiLevel > 5;
	}

	public static float getPointerX(MotionEvent ev, int ptrIndex) {
		if (apiLevel >= 5)
			return PointerHelper.getX(ev, ptrIndex);
		return ev.getX();
	}

	public static float getPointerY(MotionEvent ev, int ptrIndex) {
		if (apiLevel >= 5)
			return PointerHelper.getY(ev, ptrIndex);
		return ev.getY();
	}

	public static int getPointerCount(MotionEvent ev) {
		if (apiLevel >= 5)
			return PointerHelper.getPointerCount(ev);
		// A single-pointer platform always has one pointer.
		return 1;
	}

	public static int getActionMasked(MotionEvent ev) {
		if (apiLevel >= 8)
			return ActionMaskedHelper.getActionMasked(ev);
		// Below level 8, every event reads as ACTION_UP.
		return MotionEvent.ACTION_UP;
	}
}
