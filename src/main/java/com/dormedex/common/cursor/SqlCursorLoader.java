package com.dormedex.common.cursor;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Runs a query on the given SQLiteDatabase off the UI thread and reloads when the returned cursor
 * reports a content change. It owns the last delivered cursor and closes it when that cursor is
 * replaced or the loader is reset.
 */
public class SqlCursorLoader extends AsyncTaskLoader<Cursor> {
	final ForceLoadContentObserver observer;
	private SQLiteDatabase database;
	private String table;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	private String limit;
	
	private Cursor lastResult;
	
	/**
	 * Creates a fully-specified SqlCursorLoader.  See
	 * {@link android.database.sqlite.SQLiteDatabase#query(String, String[], String, String[], String, String, String, String) SQLiteDatabase.query()} for documentation on the
	 * meaning of the parameters.  These will be passed as-is to that call.
	 */
	public SqlCursorLoader(Context context, String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String limit, SQLiteDatabase database) {
		super(context);
		observer = new ForceLoadContentObserver();
		this.database = database;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
		this.table = table;
		this.limit = limit;
	}
	
	void registerObserver(Cursor cursor, ContentObserver observer) {
		cursor.registerContentObserver(this.observer);
	}

	/* Runs on the UI thread */
	@Override 
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// An async query came in while the loader is reset
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		// The previous cursor is closed only after the new one is delivered, so consumers never
		// hold a closed cursor. Delivering the same cursor twice does not close it.
		Cursor oldCursor = lastResult;
		lastResult = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix); writer.print("mProjection=");
		writer.println(Arrays.toString(projection));
		writer.print(prefix); writer.print("mSelection=");
		writer.println(selection);
		writer.print(prefix); writer.print("mSelectionArgs=");
		writer.println(Arrays.toString(selectionArgs));
		writer.print(prefix); writer.print("mSortOrder=");
		writer.println(sortOrder);
		writer.print(prefix); writer.print("mCursor=");
		writer.println(lastResult);
		writer.print(prefix); writer.print("mContentChanged=");
	}

	/* Runs on a worker thread */
	@Override
	public Cursor loadInBackground() {
		// groupBy and having are always null.
		Cursor cursor = database.query(table, projection, selection, selectionArgs, null,
				null, sortOrder, limit);
		if (cursor != null) {
			cursor.getCount(); // load cursor into memory
			// Registering on the result makes a change notification trigger a forced reload.
			registerObserver(cursor, observer);
		}
		return cursor;
	}

	/* Runs on the UI thread */
	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// After a reset no consumer may still use the cached cursor. Late results are closed by
		// deliverResult instead.
		if (lastResult != null && !lastResult.isClosed()) {
			lastResult.close();
		}
		lastResult = null;
	}

	/**
	 * Starts an asynchronous load of the query data. When the result is ready the callbacks
	 * will be called on the UI thread. If a previous load has been completed and is still valid
	 * the result may be passed to the callbacks immediately.
	 *
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is handed out at once. A new query runs only if content changed
		// meanwhile or nothing is cached.
		if (lastResult != null) {
			deliverResult(lastResult);
		}
		if (takeContentChanged() || lastResult == null) {
			forceLoad();
		}
	}

	/**
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
}
