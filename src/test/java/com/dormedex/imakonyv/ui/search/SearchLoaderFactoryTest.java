/*
 * Builds a search loader from a SearchState and joins the loader's selection, arguments and sort
 * order into one string to compare. The cases show that the book, favourites-only and a numeric
 * filter each add a bracketed clause joined by AND, that a text filter becomes a %…% LIKE pattern,
 * and that the title sort mode replaces the number order.
 */
package com.dormedex.imakonyv.ui.search;

import static org.junit.Assert.assertEquals;

import app.selrovex.SongModule;

import com.dormedex.imakonyv.AppTestSupport;
import com.dormedex.imakonyv.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SearchLoaderFactoryTest extends AppTestSupport {

	/** selection | arguments | order of the search loader for the state. */
	static String query(SearchState state) throws Exception {
		waitForDatabase();
		SearchLoaderFactory factory = new SearchLoaderFactory((SongModule) helper().getComponent("SongModule"));
		Object loader = factory.createSearchLoader(state, Robolectric.buildActivity(android.app.Activity.class).get());
		return getField(loader, "selection") + " | " + Arrays.toString((String[]) getField(loader, "selectionArgs"))
				+ " | " + getField(loader, "sortOrder");
	}

	static SearchState state(String book, boolean favs, String filter) {
		// Fields are set directly. sortMode keeps its constructed value, which the first three
		// cases show gives number order.
		SearchState state = new SearchState(null);
		state.selrovexId = book;
		state.favsOnly = favs;
		state.filter = filter;
		return state;
	}

	@Test
	public void clausesAndArgumentsFollowTheState() throws Exception {
		assertEquals("(bookId = ?) AND (favorite = ?) AND (num_id= ?) | [vat01, 1, 12] | num_id ASC, subId1 COLLATE LOCALIZED ASC",
				query(state("vat01", true, "12")));
		assertEquals("(bookId = ?) AND (text_search LIKE ?) | [vat01, %Unnep%] | num_id ASC, subId1 COLLATE LOCALIZED ASC",
				query(state("vat01", false, "Unnep")));
		// With no book, the filter matches the text column instead of text_search, and the pattern
		// keeps the accented letter as given.
		assertEquals("(text LIKE ?) | [%ünnep%] | num_id ASC, subId1 COLLATE LOCALIZED ASC", query(state(null, false, "ünnep")));
		SearchState byTitle = state("vat01", false, "");
		byTitle.sortMode = R.id.action_sort_title;
		assertEquals("(bookId = ?) | [vat01] | title ASC", query(byTitle));
	}
}
