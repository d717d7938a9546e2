package com.dormedex.common.db;

/**
 * Registered in a DatabaseManager under getComponentName; its schema is added to the database.
 */
abstract public class DbComponent<T> {
	protected Schema<T> schema;
	private DatabaseManager<T> manager;

	public DbComponent(Schema<T> schema) {
		this.schema = schema;
	}

	protected DatabaseManager<T> getManager() {
		return manager;
	}

	public void setManager(DatabaseManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * Called with the handle after a new or upgraded database opens.
	 */
	public void onStateChange(T db) {
		
	}

	abstract public String getComponentName();

	public Schema<T> getSchema(){
		return schema;
	}
	
	/**
	 * Called after DatabaseManager.open has opened the database.
	 */
	public void onOpenRequested() {
		
	}
}
