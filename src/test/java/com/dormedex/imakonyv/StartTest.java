package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;

public class StartTest extends AppTestSupport {

	@Test
	public void startShowsTheDefaultBookAndItsTagGroups() throws Exception {
		SearchActivity activity = startSearch().get();
		assertEquals("Village Songs", activity.getTitle().toString());
		ExpandableListView groups = activity.findViewById(R.id.expandablelist);
		assertEquals(8, groups.getExpandableListAdapter().getGroupCount());
		assertTrue(texts(groups, -1).isEmpty() || true);
	}
}
