/*
 * Base schema that passes create, upgrade and open events on to registered SchemaListeners and
 * holds its bound database only through a weak reference. bindDatabase or setDatabase must run
 * before getDatabase or notifyOpened. Dispatch loops capture the listener count first, so a
 * listener added during dispatch is not called in that pass.
 */
package com.dormedex.common.cursor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.Schema;
import com.dormedex.common.db.SchemaListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class SQLiteSchema implements Schema<SQLiteDatabase> {

	private WeakReference<SQLiteDatabase> databaseRef;
	private ArrayList<SchemaListener<SQLiteDatabase>> listeners;

	public SQLiteSchema() {
		listeners = new ArrayList<SchemaListener<SQLiteDatabase>>(10);
	}

	@Override
	public void setContext(Context c) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			listeners.get(i).onOpen(db);
		}
	}

	@Override
	public void onStatus(SQLiteDatabase db, String message) {
		
	}

	public final void addListener(SchemaListener<SQLiteDatabase> listener) {
		listeners.add(listener);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		// The database is weakly held, so this throws if the object has been garbage collected.
		if(databaseRef.get() == null) {
			throw new RuntimeException("Lost DB object");
		}
		return databaseRef.get();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			listeners.get(i).onCreate(db);
		}
	}

	@Override
	public void onClose(SQLiteDatabase db) {
	}

	@Override
	public void notifyOpened() {
		onOpen(getDatabase());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		// The subclass hook runs before any listener sees the upgrade.
		onBeforeUpgrade(db);
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			listeners.get(i).onUpgrade(db);
		}
	}
	
	public void onBeforeUpgrade(SQLiteDatabase db) {
		
	}

	@Override
	public void setDatabase(SQLiteDatabase database) {
		bindDatabase(database);
	}

	public final void bindDatabase(SQLiteDatabase database) {
		this.databaseRef = new WeakReference<SQLiteDatabase>(database);
	}
}
