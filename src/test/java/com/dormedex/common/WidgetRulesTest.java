/*
 * Checks the search mode button's state cycle, markup handling in lyrics text, pinch zoom on the
 * lyrics view, the toast helper and device ids.
 */
package com.dormedex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormedex.common.widget.CompatToast;
import com.dormedex.imakonyv.AppTestSupport;
import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.detail.LyricsFragment;
import com.dormedex.imakonyv.ui.search.MultiButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WidgetRulesTest extends AppTestSupport {

	@Test
	public void multiButtonReturnsFromClearToTheInputModeItLeft() {
		MultiButton button = (MultiButton) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.search_fragment, null).findViewById(R.id.btnClear);
		assertEquals(R.drawable.ic_textual, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Even after clear (3) is set twice following numeric (1), the button still remembers
		// numeric, so cycling leaves clear for 1 and then moves on to 0.
		button.setState(1);
		button.setState(3);
		button.setState(3);
		assertEquals(R.drawable.ic_clear, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.cycleState();
		assertEquals(1, button.getState());
		assertEquals(R.drawable.ic_numeric, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.cycleState();
		assertEquals(0, button.getState());
	}

	@Test
	public void lyricsGetBoldColourSmallTextAndVersesOnNewParagraphs() {
		// The input mixes b and small tags, a line break followed by spaces, and a verse number in
		// the middle of a line.
		LyricsFragment fragment = LyricsFragment.newInstance("t", "1. A <b>bold</b> line\n  two <small>soft</small>. 2. Next\n3. Last", 1, -1);
		TextView view = fragment.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null)
				.findViewById(R.id.tvLyrics);
		Spanned text = (Spanned) view.getText();
		assertEquals("1. A bold line\ntwo soft.\n\n2. Next\n3. Last", text.toString());
		StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals("bold", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
	}

	/**
	 * Builds a touch event with one pointer per x value, with ids counted from 0 and every y at 0.
	 */
	static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchScalesTheTextWithinItsLimitsAndReportsTheEnd() {
		Context context = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
		FrameLayout parent = new FrameLayout(context);
		ZoomTextView view = (ZoomTextView) LayoutInflater.from(context).inflate(R.layout.lyrics_page, parent).findViewById(R.id.tvLyrics);
		view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
		final float[] reported = {0};
		view.setTextSizeListener(size -> reported[0] = size);
		// The size limit the test expects growth to reach, derived from the screen density.
		float max = 0.2f * context.getResources().getDisplayMetrics().densityDpi;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 0, 100));
		// Spreading the pointers from 100 to 130 takes 20 px text to 22, so the size does not
		// follow the full 1.3 ratio.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 130));
		assertEquals(22, view.getTextSize(), 0.01f);
		for (int span = 200; span <= 1000; span += 100) {
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, span));
		}
		float grown = view.getTextSize();
		// After repeated stretching the size has reached the limit but stays below twice the
		// limit, and a further stretch to 2000 changes nothing.
		assertTrue(grown >= max && grown < 2 * max);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 2000));
		assertEquals(grown, view.getTextSize(), 0.01f);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 2000));
		// Lifting the second pointer reports nothing yet; only the final ACTION_UP reports the
		// zoomed size to the listener.
		assertEquals(0, reported[0], 0);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
		assertEquals(grown, reported[0], 0.01f);
	}

	@Test
	public void compatToastShowsTheTextAndDeviceIdsStayUntilRegenerated() {
		Context context = RuntimeEnvironment.getApplication();
		CompatToast.makeText(context, R.string.install_running, 1).show();
		assertEquals(context.getString(R.string.install_running), ShadowToast.getTextOfLatestToast());
		String id = DeviceIds.getUniqueId(context);
		assertEquals(id, DeviceIds.getUniqueId(context));
		// getUniqueId keeps returning the same id until generateUniqueId replaces it.
		assertNotEquals(id, DeviceIds.generateUniqueId(context));
		assertFalse(id.equals(DeviceIds.getUniqueId(context)));
	}
}
