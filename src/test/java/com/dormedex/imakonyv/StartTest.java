/*
 * Opens the search screen through the shared test support and checks its first state: the title, a
 * visible expandable list of eight groups, and the first group's label.
 */
package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;

public class StartTest extends AppTestSupport {

	@Test
	public void startShowsTheDefaultBookAndItsTagGroups() throws Exception {
		SearchActivity activity = startSearch().get();
		assertEquals("Village Songs", activity.getTitle().toString());
		ExpandableListView groups = activity.findViewById(R.id.expandablelist);
		assertEquals(View.VISIBLE, groups.getVisibility());
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Group 0 is asked for collapsed with no view to reuse; the cast fails if the adapter's
		// group view is not a TextView.
		TextView first = (TextView) adapter.getGroupView(0, false, null, groups);
		assertEquals("Advent", first.getText().toString());
		assertEquals(8, adapter.getGroupCount());
	}
}
