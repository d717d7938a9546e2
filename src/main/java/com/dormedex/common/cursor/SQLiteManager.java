/*
 * Opens a single writable SQLiteDatabase through an inner SQLiteOpenHelper and runs a map of named
 * schemas through create, upgrade and binding, reporting progress to a DatabaseManager. Subclasses
 * fill the schema map in defineSchemas; the helper holds the same map, so schemas added later are
 * also seen. setManager must be called before open, because open and the helper callbacks call
 * manager.setState. Opening may run the helper's onCreate or onUpgrade, which set state to NEW or
 * UPGRADED; only then does open give schemas the context, run the callback and call onAfterOpen.
 * Transactions are issued as raw SQL and guarded by the inTransaction flag.
 */
package com.dormedex.common.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dormedex.common.db.Database;
import com.dormedex.common.db.DatabaseManager;
import com.dormedex.common.db.Schema;
import com.dormedex.common.pager.SearchCursorController;

import java.util.HashMap;

public abstract class SQLiteManager implements Database<SQLiteDatabase, Cursor> {
	protected State state;

	protected SQLiteDatabase database;
	protected DatabaseManager<?> manager;
	protected OpenHelper helper;
	protected Context context;
	private boolean inTransaction;

	protected HashMap<String, Schema<SQLiteDatabase>> schemas;
	protected Database.Callback<SQLiteDatabase> callback;

	public SQLiteManager(Context context, String name, int version) {
		state = Database.State.UNKNOWN;
		this.context = context;
		schemas = new HashMap<String, Schema<SQLiteDatabase>>();
		helper = new OpenHelper(context, name, null, version, schemas);

		// Runs during construction, so fields declared in a subclass are not yet initialized when
		// defineSchemas fills the map.
		defineSchemas(context, schemas);
	}

	public abstract void defineSchemas(Context context, HashMap<String, Schema<SQLiteDatabase>> collection);

	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	synchronized final public int open() {
		int wasNew = 0;

		if (database == null) {
			// Opening with an empty map is refused, since the helper would create a database with
			// no structures.
			if (schemas.size() == 0)
				throw new RuntimeException("No defined schemas");

			manager.setState(Database.State.BUSY, "Opening DB.");
			// On first call getWritableDatabase runs onCreate or onUpgrade synchronously, so state
			// is NEW or UPGRADED here if the file was created or its version changed.
			database = helper.getWritableDatabase();

			for (Schema<SQLiteDatabase> schema : schemas.values()) {
				schema.setDatabase(database);
			}

			// For an existing database at the current version, state is still what the constructor
			// set, so setup and the callback are skipped and wasNew stays 0.
			if (state == Database.State.NEW || state == Database.State.UPGRADED) {
				initSchemas();
				if (callback != null) {
					callback.accept(database);
				}
				onAfterOpen(database);
				wasNew = 1;
			}

			state = Database.State.POPULATED;
			onOpen(database);

			state = Database.State.OPEN;
			// The BUSY at the start of open did not begin a transaction, so the nested
			// endTransaction finds inTransaction false and only clears the flag.
			manager.setState(Database.State.OPEN, null, true);

		}

		// Locks the enum constant itself, so threads waiting on Database.State.OPEN are woken,
		// even when the database was already open and 0 is returned.
		synchronized (state) {
			state.notifyAll();
		}
		return wasNew;
	}
	
	public void onAfterOpen(SQLiteDatabase db) {
		
	}

	synchronized protected void initSchemas() {
		for (Schema<SQLiteDatabase> schema : schemas.values()) {
			schema.setContext(context);
		}
	}

	public SearchCursorController newCursorLoader(FragmentActivity activity, int pageSize, String table, String[] projection) {
		if (getState() != Database.State.OPEN)
			return null;
		return new SearchCursorController(activity, pageSize, table, projection, database);
	}

	public SqlCursorLoader newQuery(Context context, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder,
			String limit) {
		if (getState() != Database.State.OPEN)
			return null;
		return new SqlCursorLoader(context, table, projection, selection, selectionArgs, sortOrder, limit, database);
	}

	@Override
	public void setCallback(Callback<SQLiteDatabase> callback) {
		this.callback = callback;
	}

	@Override
	public void addSchema(Schema<SQLiteDatabase> schema) {
		if (schema == null)
			return;
		// The first schema registered under a name is kept; later ones with the same name are
		// ignored.
		if (schemas.get(schema.getName()) == null) {
			schemas.put(schema.getName(), schema);
		}
	}

	@Override
	public void setManager(DatabaseManager<?> manager) {
		this.manager = manager;
	}

	@Override
	synchronized public void endTransaction(boolean commit) {
		// Only a transaction begun by beginTransaction is committed or rolled back; otherwise the
		// call only resets the flag.
		if (inTransaction) {
			if (commit) {
				database.execSQL("commit transaction");
			} else {
				database.execSQL("rollback transaction");
			}
		}
		inTransaction = false;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	synchronized public void beginTransaction() {
		// Nothing is started if SQLite already reports an open transaction or this class has
		// already begun one, so nested calls do not issue a second BEGIN.
		if (!database.inTransaction()) {
			if (!inTransaction) {
				inTransaction = true;
				database.execSQL("begin immediate transaction");
			}
		}
	}

	@Override
	public boolean isOpen() {
		return state == Database.State.OPEN;
	}

	private class OpenHelper extends SQLiteOpenHelper {

		HashMap<String, Schema<SQLiteDatabase>> schemas;

		OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, HashMap<String, Schema<SQLiteDatabase>> schemas) {
			super(context, name, factory, version);
			this.schemas = schemas;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// BUSY here is balanced by the OPEN below on the manager's busy counter.
			manager.setState(Database.State.BUSY, "Creating new database structures.");

			for (Schema<SQLiteDatabase> schema : schemas.values()) {
				schema.onCreate(db);
			}
			state = Database.State.NEW;
			manager.setState(Database.State.OPEN, null);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Imakonyv", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

			for (Schema<SQLiteDatabase> schema : schemas.values()) {
				schema.onUpgrade(db);
			}

			// After each schema's onUpgrade the structures are recreated; onCreate sets NEW, and
			// the next line overrides it with UPGRADED.
			onCreate(db);
			state = Database.State.UPGRADED;
		}
	}
}
