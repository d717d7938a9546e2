/*
 * Holds the mutable search parameters shared by the search screen and its loaders. They are read
 * from and written to a Bundle under the keys bookId, favsOnly, filter, sortMode and
 * lastOpenGroup. fresh turns false only when the state is built from a saved bundle.
 */
package com.dormedex.imakonyv.ui.search;

import android.os.Bundle;

/**
 * 
 * Holds the state of the search view
 *
 */
public class SearchState {

	boolean fresh = true;

	public SearchState(Bundle savedInstanceState) {
		System.out.println("State init. Bundle = " + savedInstanceState);
		
		if (savedInstanceState == null) {
			return;
		}
		fresh = false;

		selrovexId = savedInstanceState.getString("bookId");
		// A bundle without a "filter" key gives null here, not the "" default.
		filter = savedInstanceState.getString("filter");
		lastOpenGroup = savedInstanceState.getInt("lastOpenGroup", -1);
		sortMode = savedInstanceState.getInt("sortMode", -1);
		favsOnly = savedInstanceState.getBoolean("favsOnly", false);
		
	}
	public Bundle toBundle() {
		// toBundle builds a new bundle to use as loader args; writeTo adds the same keys to a
		// given bundle, or to a new one when passed null.
		return writeTo(null);
	}
	public Bundle writeTo(Bundle savedInstanceState) {
		
		Bundle result = savedInstanceState;
		if (result == null) {
			result = new Bundle();
		}
		result.putString("bookId", selrovexId);
		result.putBoolean("favsOnly", favsOnly);
		result.putString("filter", filter);
		result.putInt("sortMode", sortMode);
		result.putInt("lastOpenGroup", lastOpenGroup);
		
		return result;

	}
	public boolean isFresh() {
		return fresh;
	}
	public String filter = "";
	public int lastOpenGroup = -1;
	public int sortMode = -1;
	public boolean favsOnly = false;
	public String selrovexId;
	
}
