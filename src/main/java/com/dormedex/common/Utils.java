package com.dormedex.common;

import android.content.Context;

public class Utils {

	/**
	 * Throws when there is no context to reach storage through.
	 */
	public static void checkContext(Context context) {
		if (context == null) {
			throw new IllegalStateException("No context");
		}
	}
}
