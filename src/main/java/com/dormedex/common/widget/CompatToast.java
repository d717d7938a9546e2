/*
 * Builds toasts that also work before API 14: from 14 on the platform toast is returned, and below
 * it a CompatToast whose view is a centered white TextView. setText writes into that TextView
 * below 14, and logs an error when the view is of another type.
 */
package com.dormedex.common.widget;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class CompatToast extends Toast {

	public CompatToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getResources().getString(resId), duration);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		if (Build.VERSION.SDK_INT >= 14) {
			return Toast.makeText(context, text, duration);
		} else {
			Toast toast = new CompatToast(context);
			toast.setDuration(duration);

			TextView textView = new TextView(context);
			textView.setText(text);
			textView.setTextColor(0xffffffff);
			textView.setGravity(Gravity.CENTER);

			toast.setView(textView);
			return toast;
		}
	}

	@Override
	public void setText(CharSequence s) {
		if (Build.VERSION.SDK_INT >= 14) {
			super.setText(s);
			return;
		}

		// Without a view there is nothing to set.
		if (getView() == null) {
			return;
		}

		try {
			TextView tv = (TextView) getView();
			tv.setText(s);
		} catch (ClassCastException e) {
			Log.e("Toast",
					"This Toast was not created with CompatToast.makeText",
					e);
		}
	}
}
