/*
 * Holds the query that picks which songs the detail pager shows and where it starts. It is built
 * either directly or from a Bundle, where each missing key falls back to a default; writeToBundle
 * stores part of it back, and withLastDisplayed swaps in the row saved across recreation.
 */
package com.dormedex.imakonyv.ui.detail;

import android.os.Bundle;

public class DetailArgs {
	 public String table = "v_songs", searchColName, searchColValue, orderColName;
	 public long rowId;
	 public String colNotNull, bookId;

		public DetailArgs(String table, long rowId, String searchColName, String searchColValue, String orderColName, String colNotNull, String bookId) {
			this.table = table;
			this.rowId = rowId;
			this.searchColName = searchColName;
			this.searchColValue = searchColValue;
			this.orderColName = orderColName;
			this.colNotNull = colNotNull;
			this.bookId = bookId; 
		}
		
		/**
		 * A null Bundle leaves the field initialisers in place: table "v_songs", row id 0 and
		 * every other string null.
		 */
		public DetailArgs(Bundle args) {
			System.out.println("State init. Bundle = " + args);
			
			if(args == null)
				return;
			
			table = args.getString("table");
			if(table == null) {
				table = "v_songs";
			}
			rowId = args.getLong("rowId", 0);
			searchColName = args.getString("searchColName");
			if(searchColName == null) {
				searchColName = "_id";
			}			
			// The start value defaults to the row id, so extras holding only rowId 42 give a
			// search on _id = "42".
			searchColValue = args.getString("searchColValue");
			if(searchColValue == null) {
				searchColValue = String.valueOf(rowId);
			}
			
			orderColName = args.getString("orderColName");
			if(orderColName == null) {
				orderColName = "_id";
			}

			colNotNull = args.getString("colNotNull");
			
			if(colNotNull == null) {
				colNotNull = "_id";
			}
			bookId = args.getString("bookId");
		}
		
		public Bundle toBundle() {
			return writeToBundle(null);
		}

		public DetailArgs withLastDisplayed(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// If we're resuming, set the current item to the one we were on when we last
				// quit.
				searchColValue = String.valueOf(savedInstanceState.getLong("lastDisplayedId"));
			}
			return this;
		}
		
		/**
		 * Only the table (fixed to "v_songs"), the row id and the not-null column are written;
		 * reading the result back gives the default search and order columns and a null bookId.
		 */
		public Bundle writeToBundle(Bundle args) {
			if(args == null) {
				args = new Bundle();
			}
			args.putString("table", "v_songs");
			args.putLong("rowId", rowId);
			args.putString("colNotNull", colNotNull);
			return args;
		}
}
