/*
 * Pages through a table in windows of pageSize rows around a search value, holding at most two
 * windows: a backward holder for the rows before and a forward holder for the rows after.
 * loadNextPage and loadPreviousPage query past the largest or smallest value shown, and
 * bindLoadedCursor slides the windows, setting positionOffset to how far existing positions move
 * before it notifies observers. Positions run from 0 to getCount()-1, across the backward holder
 * and then the forward one. Callers start with startSearch and then report the shown position
 * through setCurrentPosition, which triggers loads within two positions of either end.
 */
package com.dormedex.common.pager;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dormedex.common.cursor.SqlCursorLoader;

public class SearchCursorController implements LoaderManager.LoaderCallbacks<Cursor> {
	private LoaderManager loaderManager;
	private Context context;
	private SQLiteDatabase database;
	private String tableName;
	private String sortColumn;
	private String searchColumn;
	private String notNullColumn;
	private String extraSelection;
	private String[] projection;
	private StringBuilder selectionBuilder;

	private int searchColumnIndex;
	private int notNullColumnIndex;

	private CursorHolder backwardHolder;
	private CursorHolder forwardHolder;

	private CursorHolder currentHolder;

	/**
	 * Used as the LIMIT of each query and as the end-of-data test: a page shorter than this means
	 * there are no more rows in that direction.
	 */
	private int pageSize = 6;
	private int currentPosition = -1;
	/**
	 * Shift of existing positions caused by the last bound page; the pager adapter reads it during
	 * the notification, and it is reset to 0 right after.
	 */
	private int positionOffset = 0;

	private int forwardCount;
	private int backwardCount;
	/**
	 * Flips each time a page is bound while both holders hold a cursor, swapping which loader id
	 * means forward.
	 */
	private boolean reversed = false;

	private DataSetObservable observable = new DataSetObservable();
	private DataSetObserver cursorObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Trigger update on dependent fragments
			super.onChanged();
			observable.notifyChanged();
		}
	};

	public SearchCursorController(FragmentActivity context, int initialLimit,
			String table, String[] filterProjection,
			SQLiteDatabase sqliteDatabase) {
		this.context = context;
		database = sqliteDatabase;
		loaderManager = context.getSupportLoaderManager();

		if (initialLimit > 0) {
			pageSize = initialLimit;
		}

		projection = filterProjection;
		selectionBuilder = new StringBuilder(100);
		tableName = table;

		backwardHolder = new CursorHolder(null, true);
		forwardHolder = new CursorHolder(null, true);
	}

	private int indexOfColumn(String columnName) {
		for (int index = 0; index < projection.length; index++) {
			if (projection[index].equals(columnName)) {
				return index;
			}
		}
		return -1;
	}

	// Loader ids 20 and 21 swap direction each time both holders hold a cursor
	private int loaderIdFor(boolean moveForward) {
		// Example: with reversed false, forward gets 21 and backward 20; isForwardLoader applies
		// the same rule, so an id reads back as the direction it was started with while reversed
		// is unchanged.
		boolean positive = (reversed && moveForward) || (!reversed && !moveForward);
		return positive ? 20 : 21;
	}

	private synchronized void bindLoadedCursor(int loaderId, Cursor cursor) {
		if (cursor == null) {
			return;
		}

		if (isForwardLoader(loaderId)) {
			setForwardCursor(cursor);
		} else {
			setBackwardCursor(cursor);
		}

		if (backwardHolder.hasCursor() && forwardHolder.hasCursor()) {
			reversed = !reversed;
		}

		// Registered so later changes to this cursor's data also reach the adapters.
		cursor.registerDataSetObserver(cursorObserver);
		observable.notifyChanged();

		// Observers run while positionOffset still holds this page's shift; resetting it
		// afterwards stops a later notification from shifting positions again.
		positionOffset = 0;
	}

	private void setBackwardCursor(Cursor cursor) {
		// A backward page is taken only while the user is in the backward holder, before any
		// position is set, or while that holder is empty.
		if (currentHolder == backwardHolder || currentHolder == null
				|| !backwardHolder.hasCursor()) {
			if (backwardHolder.hasCursor()) {
				// The old backward page becomes the forward one, and the old forward page is
				// dropped.
				forwardCount = forwardHolder.setCursorFrom(backwardHolder);
			}
			// The page is read from its end because the query sorts descending; every existing
			// position moves right by its size, so 6 new rows move position 0 to 6.
			positionOffset = backwardCount = backwardHolder.setCursor(cursor, false);
		}
	}

	private void loadNextPage(CursorHolder holder) {
		// A forward page shorter than pageSize was the last one, so nothing more is loaded.
		if (forwardHolder.getCursor() != null && forwardCount < pageSize) {
			return;
		}

		String value = holder.getLastString(searchColumnIndex);
		if (value == null) {
			return;
		}

		Bundle arguments = new Bundle();
		arguments.putString("colValue", value);
		int loaderId = loaderIdFor(true);

		loaderManager.restartLoader(loaderId, arguments, this);
	}

	private void setForwardCursor(Cursor cursor) {
		if (currentHolder == forwardHolder || currentHolder == null
				|| !forwardHolder.hasCursor()) {

			if (forwardHolder.hasCursor()) {
				// Example: with 6 backward and 6 forward rows, a new forward page drops the
				// backward rows; the offset is -6, so position 8 becomes 2.
				positionOffset = -backwardCount;
				backwardCount = backwardHolder.setCursorFrom(forwardHolder);
			}

			forwardCount = forwardHolder.setCursor(cursor, true);
		}
	}

	private void loadPreviousPage(CursorHolder currentHolder) {
		if (backwardHolder.getCursor() != null && backwardCount < pageSize) {
			return;
		}

		String value = currentHolder.getFirstString(searchColumnIndex);
		if (value == null) {
			return;
		}

		Bundle arguments = new Bundle();
		arguments.putString("colValue", value);

		int loaderId = loaderIdFor(false);

		loaderManager.restartLoader(loaderId, arguments, this);
	}

	private boolean isForwardLoader(int loaderId) {
		return (reversed && loaderId == 20) || (!reversed && loaderId == 21);
	}

	private void refreshForPosition(int position) {
		// Positions at or past backwardCount belong to the forward holder.
		currentHolder = (position >= backwardCount ? forwardHolder : backwardHolder);

		if(currentHolder.getCursor() == null){
			currentPosition = -1;
			return;
		}
		// Example: with 12 rows, positions 10 and 11 load the next page and positions 0 and 1 load
		// the previous one.
		if (position >= getCount() - 2) {
			// then user is at end so load next page
			loadNextPage(currentHolder);
		}

		if (position < 2) {
			// Load back one cursor
			loadPreviousPage(currentHolder);
		}
	}

	public int getCount() {
		return backwardCount + forwardCount;
	}

	public Cursor getCursor(int position) {
		CursorHolder holder = (position >= backwardCount ? forwardHolder : backwardHolder);
		// Example: with backwardCount 6, position 8 reads row 2 of the forward holder.
		if (position >= backwardCount) {
			position -= backwardCount;
		}
		holder.moveToPosition(position);
		// All positions in a holder share this one cursor, so it must be read before another call
		// moves it.
		return holder.getCursor();
	}

	public void registerObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty result is bound too: the loader manager closes the cursor that the restarted
		// loader held, so the holders and directions must move on as for any other result.
		if (cursor == null) {
			return;
		}

		bindLoadedCursor(loader.getId(), cursor);
	}

	public void startSearch(String initialSearchColumn, String initialSearchValue,
			String sortOrder, String notNullSearchColumn,
			String extraSelection) {
		// The value at this index is what the first and last rows give as bounds for the next
		// queries.
		searchColumnIndex = indexOfColumn(initialSearchColumn);

		if (searchColumnIndex == -1) {
			throw new RuntimeException(
					"Search column specified is not part of projection");
		}
		notNullColumnIndex = indexOfColumn(notNullSearchColumn);
		if (notNullColumnIndex == -1) {
			// Falls back to index 0; onCreateLoader uses the column name itself.
			notNullColumnIndex = 0;
		}

		this.extraSelection = extraSelection;
		sortColumn = sortOrder;
		notNullColumn = notNullSearchColumn;
		searchColumn = projection[searchColumnIndex];

		Bundle arguments = new Bundle();
		arguments.putString("colValue", initialSearchValue);
		// "initial" makes the first forward query include rows equal to the start value.
		arguments.putBoolean("initial", true);

		// With both holders and counts cleared, getCount is 0 until the first page arrives, and a
		// null currentHolder lets that page go to the forward holder.
		forwardHolder.setCursor(null, true);
		backwardHolder.setCursor(null, true);
		currentHolder = null;
		currentPosition = -1;

		forwardCount = backwardCount = 0;
		int loaderId = loaderIdFor(true);

		loaderManager.restartLoader(loaderId, arguments, this);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int pos) {
		// Repeated reports of the same page do not start new loads.
		if (currentPosition == pos) {
			return;
		}

		currentPosition = pos;
		refreshForPosition(pos);
	}

	public void unregisterObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public int getPositionOffset() {
		return positionOffset;
	}

	public void refreshAtCurrentPosition() {
		Cursor wrapCur = getCursor(currentPosition);
		// With no current row there is nothing to refresh around.
		if (wrapCur == null || wrapCur.isBeforeFirst() || wrapCur.isAfterLast()) {
			return;
		}
		// The shown row's search column, read as a long, becomes the new start value, so the
		// reload starts at that row.
		long colValue = wrapCur.getLong(searchColumnIndex);

		Bundle args = new Bundle();
		args.putString("colValue", String.valueOf(colValue));
		args.putBoolean("initial", true);

		forwardHolder.setCursor(null, true);
		backwardHolder.setCursor(null, true);
		currentHolder = null;
		currentPosition = -1;
		// With reversed false, loaderIdFor(true) gives 21, which isForwardLoader reads as forward.
		reversed = false;

		forwardCount = backwardCount = 0;
		positionOffset = 0;
		loaderManager.restartLoader(loaderIdFor(true), args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle keyBundle) {
		String colValue = keyBundle.getString("colValue");
		boolean initial = keyBundle.getBoolean("initial");

		selectionBuilder.setLength(0);
		// The extra selection is wrapped in parentheses so its own ORs cannot bind with the added
		// conditions.
		if (extraSelection != null) {
			selectionBuilder.append("(").append(extraSelection).append(")")
					.append(" AND ");
		}

		selectionBuilder.append("(").append(notNullColumn)
				.append(" NOT NULL) AND (").append(searchColumn);

		String sortBy;

		if (isForwardLoader(id)) {
			// Ascending
			selectionBuilder.append(">");
			// Later forward queries use a strict > and backward ones use <, so the boundary row
			// already shown is not fetched twice.
			if (initial) {
				selectionBuilder.append("=");
			}

			sortBy = sortColumn + " COLLATE LOCALIZED ASC";
		} else {
			// send us backwards in the data
			selectionBuilder.append("<");
			// Descending order puts the rows nearest the value first, so the limit keeps those
			// next to the shown page.
			sortBy = sortColumn + " COLLATE LOCALIZED DESC";
		}

		// the value is bound as a selection argument
		selectionBuilder.append("?)");
		String[] selectionArgs = new String[] { String.valueOf(colValue) };

		return new SqlCursorLoader(context, tableName, projection,
				selectionBuilder.toString(), selectionArgs, sortBy,
				String.valueOf(pageSize), database);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
