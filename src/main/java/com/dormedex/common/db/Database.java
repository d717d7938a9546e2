/*
 * Contract for a backend driven by DatabaseManager, covering opening, schema registration,
 * transactions and state, parameterized by connection type T and cursor type U.
 */
package com.dormedex.common.db;

public interface Database<T, U> {
	public enum State {UNKNOWN, INITIALIZED, NEW, UPGRADED, POPULATED, OPENING, OPEN, BUSY, CLOSED};

	public int open();
	public void setCallback(Callback<T> callback);
	public void addSchema(Schema<T> schema);
	public void setManager(DatabaseManager<?> manager);
	public void endTransaction(boolean succeed);
	public State getState();
	public void beginTransaction();
	public boolean isOpen();

	public interface Callback<T> {
		public void accept(T data);
	}
}
