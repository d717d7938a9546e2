/*
 * Checks how CursorHolder maps positions, and how SearchCursorController loads windows of the
 * songs view around a start row and stops at the view's ends.
 */
package com.dormedex.common.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.app.FragmentActivity;

import app.selrovex.CursorFormatter;

import com.dormedex.imakonyv.AppTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PagingRulesTest extends AppTestSupport {

	static MatrixCursor ids(int... values) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id"});
		for (int v : values) c.addRow(new Object[] {v});
		return c;
	}

	@Test
	public void holderCountsPositionsFromTheStartOrTheEnd() {
		CursorHolder ascending = new CursorHolder(ids(1, 2, 3), true);
		ascending.moveToPosition(0);
		assertEquals(1, ascending.getCursor().getInt(0));
		assertEquals("1", ascending.getFirstString(0));
		assertEquals("3", ascending.getLastString(0));

		// With false, position 0 is the cursor's last row, and position 5, past the end, also
		// gives 7; first and last follow that reversed order.
		CursorHolder descending = new CursorHolder(ids(9, 8, 7), false);
		descending.moveToPosition(0);
		assertEquals(7, descending.getCursor().getInt(0));
		descending.moveToPosition(5);
		assertEquals(7, descending.getCursor().getInt(0));
		assertEquals("7", descending.getFirstString(0));
		assertEquals("9", descending.getLastString(0));
		// An empty cursor has no last string, so null is returned.
		assertNull(new CursorHolder(ids(), true).getLastString(0));
	}

	static String ids(SearchCursorController c) {
		StringBuilder sb = new StringBuilder();
		// Reads the first column at each position the controller holds and joins the values with
		// spaces.
		for (int i = 0; i < c.getCount(); i++) {
			Cursor cursor = c.getCursor(i);
			sb.append(cursor.getLong(0)).append(' ');
		}
		return sb.toString().trim();
	}

	/** A controller over the songs view with windows of three rows, once the database is open. */
	static SearchCursorController controller() throws Exception {
		waitForDatabase();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		return new SearchCursorController(activity, 3, "v_songs", CursorFormatter.SUMMARY_COLUMNS, db());
	}

	@Test
	public void controllerLoadsWindowsBackwardsAndStopsAtTheEnds() throws Exception {
		SearchCursorController c = controller();
		// Starting at _id 14 loads a window forward from it, which here holds only 14 and 15.
		c.startSearch("_id", "14", "_id", "_id", null);
		settle();
		assertEquals("14 15", ids(c));
		// Reaching position 0 loads the three rows before 14 in front, and the reported offset is
		// 0.
		c.setCurrentPosition(0);
		settle();
		assertEquals("11 12 13 14 15", ids(c));
		assertEquals(0, c.getPositionOffset());
		c.setCurrentPosition(3);
		settle();
		assertEquals("11 12 13 14 15", ids(c));
		// Position 1 loads three more rows before 11, and 14 and 15 are dropped, leaving six rows
		// held.
		c.setCurrentPosition(1);
		settle();
		assertEquals("8 9 10 11 12 13", ids(c));
		// Moving forward again brings back 11 to 15.
		c.setCurrentPosition(4);
		settle();
		assertEquals("11 12 13 14 15", ids(c));
		c.setCurrentPosition(3);
		settle();
		assertEquals("11 12 13 14 15", ids(c));
	}

	@Test
	public void aNewSearchStartsAfreshAndRefreshNeedsACurrentRow() throws Exception {
		SearchCursorController c = controller();
		// Refreshing with no search and no current row must not fail.
		c.refreshAtCurrentPosition();
		c.startSearch("_id", "14", "_id", "_id", null);
		settle();
		c.setCurrentPosition(0);
		settle();
		// A new search discards the windows held so far, so only 8 to 10 are held until the
		// position moves back.
		c.startSearch("_id", "8", "_id", "_id", null);
		settle();
		assertEquals("8 9 10", ids(c));
		c.setCurrentPosition(0);
		settle();
		assertEquals("5 6 7 8 9 10", ids(c));
	}
}
