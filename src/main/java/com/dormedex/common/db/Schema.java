/*
 * Adds close, status, database binding, context and open notification to the SchemaListener
 * events.
 */
package com.dormedex.common.db;

import android.content.Context;

public interface Schema<T> extends SchemaListener<T> {
	void onClose(T db);
	void onStatus(T db, String message);
	T getDatabase();
	void setDatabase(T database);
	void setContext(Context context);
	void notifyOpened();
}
