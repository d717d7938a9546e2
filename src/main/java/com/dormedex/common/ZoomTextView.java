/*
 * A text view whose font size changes with pinch gestures and the volume keys. Touches go to a
 * ScaleGestureHandler. Its begin callback saves the current size, each scale step sets the size to
 * that saved size times the scale, and its end callback reports the final size to the registered
 * listener. The volume keys follow the same save, scale and report steps in a single call. The
 * size bounds are static and are recomputed from screen density in each constructor, so every
 * instance uses the bounds set by the most recently built one.
 */
package com.dormedex.common;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dormedex.common.widget.ScaleGestureHandler;

public class ZoomTextView extends AppCompatTextView implements View.OnTouchListener {

	public interface TextSizeListener {
		void onTextSizeChanged(float newSize);
	}

	private TextSizeListener textSizeListener;
	private float startTextSize;
	private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private static int minTextSize;
	private static int maxTextSize;

	ScaleGestureHandler gestureHandler;

	public ZoomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		// The bounds are in pixels and scale with density. For example, at 160 dpi the minimum is
		// 14 px and the maximum is 32 px.
		minTextSize = (int) (0.0875f * densityDpi);
		maxTextSize = (int) (0.2f * densityDpi);
		gestureHandler = new ScaleGestureHandler(new ScaleGestureHandler.ScaleListener() {
			@Override
			public void onScaleEnd() {
				if (textSizeListener != null)
					textSizeListener.onTextSizeChanged(getTextSize());
			}

			@Override
			public void onScaleBegin(View view) {
				saveTextSize();
			}

			@Override
			public void onScale(View view, float scale) {
				applyZoom(scale);
			}
		});
		setOnTouchListener(this);
	}

	private void saveTextSize() {
		startTextSize = getTextSize();
	}

	// Scales relative to the size saved at gesture start, only while within the allowed range
	// or when moving back towards it.
	private void applyZoom(float scale) {
		float currentSize = getTextSize();
		// At or beyond a bound, only a scale that moves back toward the range is applied. For
		// example, at 32 px with a maximum of 32, a scale of 1.1 is ignored but 0.9 is applied.
		if ((currentSize < maxTextSize && currentSize > minTextSize) || (currentSize >= maxTextSize && scale < 1)
				|| (currentSize <= minTextSize && scale > 1)) {
			float sizePx = startTextSize * scale;
			Log.w("ZOOM", "DensityDPI: " + densityDpi);
			Log.w("ZOOM", "SizePx: " + sizePx);
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The size is saved before each press, so each press changes the current size by 3%.
			saveTextSize();
			applyZoom(1.03f);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			saveTextSize();
			applyZoom(0.97f);
		}
		// Reported like the end of a pinch, so the new size reaches every page and is kept.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && textSizeListener != null) {
			textSizeListener.onTextSizeChanged(getTextSize());
		}
		// The key is still passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch is routed to the gesture handler, and its return value decides whether the
		// event is consumed.
		return gestureHandler.onTouch(v, event);
	}

	public void setTextSizeListener(TextSizeListener textSizeListener) {
		this.textSizeListener = textSizeListener;
	}
}
