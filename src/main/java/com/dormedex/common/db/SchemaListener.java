/*
 * Create, upgrade and open events for a schema identified by name.
 */
package com.dormedex.common.db;

public interface SchemaListener<T> {
	public void onOpen(T db);
	public void onUpgrade(T db);
	public void onCreate(T db);
	public String getName();
}
