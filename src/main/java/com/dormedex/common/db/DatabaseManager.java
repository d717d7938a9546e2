/*
 * Ties one Database to named DbComponents, registering each component's schema with the database
 * and passing open and callback events on to the components. A busy counter pairs BUSY and OPEN
 * calls so that OPEN is published only when every BUSY has been matched. Subclasses implement
 * setState(State) to publish the stored state and message.
 */
package com.dormedex.common.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class DatabaseManager<T> {
	private Database<T,?> database;
	protected Database.State state;
	
	protected String message;
	protected StateListener listener;
	private int busyCount;
	private Map<String, DbComponent<T>> components;

	abstract public void setState(Database.State state);

	public DatabaseManager() {
		state = Database.State.UNKNOWN;
		message = "empty message";
		busyCount = 0;
		components = new HashMap<String, DbComponent<T>>(5);
	}

	private void notifyAll(T db) {
		Collection<DbComponent<T>> comps = components.values();
		for(DbComponent<T> comp : comps) {
			comp.onStateChange(db);
		}

	}

	private void notifyOpenAll() {
		Collection<DbComponent<T>> comps = components.values();
		for(DbComponent<T> comp : comps) {
			comp.onOpenRequested();
		}

	}

	private void bindComponents() {
		if(components == null) return;
		if(database == null) return;
	
		Collection<DbComponent<T>> comps = components.values();
		for(DbComponent<T> comp : comps) {
			database.addSchema(comp.getSchema());
		}

	}

	public DbComponent<T> getComponent(String name) {
		return components.get(name);
	}

	public String getMessage() {
		return message;
	}

	final public void setState(Database.State state, String message) {
		setState(state, message, false);
	}

	/**
	 * Example: BUSY, BUSY gives busyCount 2; the first OPEN brings it to 1 and is silent; the
	 * second reaches 0, stores OPEN, ends any transaction (commit if nested) and publishes. States
	 * other than OPEN and BUSY are ignored.
	 */
	final public void setState(Database.State state, String message, boolean nested) {
		if(state == Database.State.OPEN) {
			if(--busyCount == 0) {
				this.state = state;
				database.endTransaction(nested);
				setState(state);
			}
		} else if (state == Database.State.BUSY) {
			if(++busyCount > 0) {
				this.state = state;
				this.message = message;
				setState(state);
				// Only nested BUSY calls start a transaction on the database.
				if(nested) {
					database.beginTransaction();
				}
			}
		}
	}

	public void setDatabase(Database<T,?> database) {
		this.database = database;
		database.setManager(this);
		// The callback makes a database's post-creation notification reach every component's
		// onStateChange.
		this.database.setCallback(new Database.Callback<T>() {
			@Override
			public void accept(T data) {
				DatabaseManager.this.notifyAll(data);
			}
		});
		// Components added before the database was set get their schemas registered now.
		bindComponents();
	}
	
	public void addComponent(DbComponent<T> component) {
		if(component == null) return;
		// A later component with the same getComponentName replaces the earlier one in this map.
		components.put(component.getComponentName(), component);
		if(database != null) {
			database.addSchema(component.getSchema());
		}
		component.setManager(this);
	}
	
	public Database<T, ?> getDatabase() {
		return database;
	}

	public Database.State getState() {
		return state;
	}

	/**
	 * Runs synchronously on the caller's thread; components get onOpenRequested only after
	 * database.open returns, and nothing happens if the database is already open.
	 */
	synchronized public void open() {
		if(!database.isOpen()) {
			state = Database.State.OPENING;
			database.open();
			state = Database.State.OPEN;
			notifyOpenAll();
		}
	}
}
