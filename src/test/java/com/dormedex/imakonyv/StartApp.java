package com.dormedex.imakonyv;

import android.database.Cursor;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;

/**
 * Starts the app in its host here (README): the launcher activity from the manifest, with the book
 * server stand-in on loopback, and prints what the first screen shows.
 */
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		SearchActivity activity = startSearch().get();
		System.out.println("Book server: " + System.getProperty("bookstore.url"));
		System.out.println("Title: " + activity.getTitle());
		ExpandableListAdapter groups = ((ExpandableListView) activity.findViewById(R.id.expandablelist)).getExpandableListAdapter();
		for (int i = 0; i < groups.getGroupCount(); i++) {
			System.out.println("  " + ((Cursor) groups.getGroup(i)).getString(1));
		}
	}
}
