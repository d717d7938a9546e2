/*
 * Wraps one page cursor and maps page positions onto its rows, either in cursor order or from the
 * last row back, so a page fetched in descending order is still read in ascending display order.
 * getFirstString and getLastString read a column at the first and last row in that display order.
 */
package com.dormedex.common.pager;

import android.database.Cursor;

class CursorHolder {
	private Cursor cursor;
	private boolean reversed; // when false, positions are counted from the cursor's end

	public CursorHolder(Cursor cursor, boolean reversed) {
		setCursor(cursor, reversed);
	}

	public int getCount() {
		return (cursor != null ? cursor.getCount() : 0);
	}

	public int setCursor(Cursor cursor, boolean reversed) {
		this.cursor = cursor;
		this.reversed = reversed;

		return getCount();
	}

	public int setCursorFrom(CursorHolder other) {
		return setCursor(other.getCursor(), other.isReversed());
	}

	public String getLastString(int cursorPos) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		// The last display row is the cursor's last row when reversed and its first row otherwise.
		if (reversed) {
			cursor.moveToLast();
		} else {
			cursor.moveToFirst();
		}

		return cursor.getString(cursorPos);
	}

	public Cursor getCursor() {
		return cursor;
	}

	public String getFirstString(int cursorPos) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		if (reversed) {
			cursor.moveToFirst();
		} else {
			cursor.moveToLast();
		}
		return cursor.getString(cursorPos);
	}

	public void moveToPosition(int position) {
		if (cursor == null) {
			return;
		}

		if (!reversed) {
			int count = getCount();
			// Example: with 6 rows, position 0 maps to row 5 and position 5 to row 0.
			position = count - 1 - position;
		}

		// A negative result leaves the cursor where it was.
		if (position >= 0) {
			cursor.moveToPosition(position);
		}
	}

	public boolean hasCursor() {
		return cursor != null;
	}

	public boolean isReversed() {
		return reversed;
	}
}
