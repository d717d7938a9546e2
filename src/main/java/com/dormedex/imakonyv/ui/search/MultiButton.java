/*
 * An image button that keeps an integer state and shows an icon for it: 0 shows the textual icon,
 * 1 the numeric icon, and 3 the drawable set in the layout. cycleState flips between 0 and 1, and
 * leaving state 3 goes back to whichever of those was active when 3 was entered.
 */
package com.dormedex.imakonyv.ui.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dormedex.imakonyv.R;

public class MultiButton extends ImageButton {

	private Drawable textualIcon;
	private Drawable numericIcon;
	private Drawable defaultIcon;
	private int state;
	private int previousState;

	public MultiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIcons(context);
	}

	public MultiButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initIcons(context);
	}

	private void initIcons(Context context) {
		defaultIcon = getDrawable();
		textualIcon = context.getResources().getDrawable(R.drawable.ic_textual);
		numericIcon = context.getResources().getDrawable(R.drawable.ic_numeric);
		state = 0;
		previousState = 0;
		setImageDrawable(textualIcon);
	}

	public void cycleState() {

		switch (state) {
		case 0:
			setState(1);
			break;
		case 1:
			setState(0);
			break;
		case 3:
			// Example: going from 1 to 3 stores previousState 1, so cycling from 3 brings back the
			// numeric icon.
			setState(previousState);
			break;
		default:
			// Do nothing
		}

	}

	public int getState() {
		return state;
	}

	public void setState(int newState) {

		// This early return stops previousState from being overwritten with 3 when 3 is set again
		// while already active.
		if (newState == state) {
			return;
		}

		switch (newState) {
		case 0:
			this.setImageDrawable(textualIcon);
			break;
		case 1:
			this.setImageDrawable(numericIcon);
			break;
		case 3:
			previousState = state;
			this.setImageDrawable(defaultIcon);
			break;
		}

		this.state = newState;
		this.invalidate();

	}

}
