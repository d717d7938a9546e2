/*
 * Receives database state changes, with an optional message, from a manager.
 */
package com.dormedex.common.db;

public interface StateListener {
	public void onStateChanged(Database.State state, String message);
}
