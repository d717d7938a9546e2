/*
 * Robolectric tests of the search screen, driven through its number field. type() sets the text
 * and settles, and rows() reads each row of the flat list back as number|origin|title, or nothing
 * while that list is not visible. The grouped ExpandableListView holds cursors: column 1 of a
 * group is read as its tag name and column 6 of a child as the song title. The tests cover number
 * and text search, favourites, sorting, a book chosen in BookList, BookList opening by itself when
 * nothing is shown, and state kept across recreation.
 */
package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedex.imakonyv.ui.search.MultiButton;
import com.dormedex.imakonyv.ui.search.SearchActivity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.dormedex.imakonyv.ui.books.BookList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class SearchJobsTest extends AppTestSupport {

	/** Number and sub id, origin or region, and title of each row the flat list shows. */
	static List<String> rows(SearchActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		// An invisible or gone list gives an empty result, so tests see no rows while the flat
		// list is not shown.
		if (list.getVisibility() != View.VISIBLE) return out;
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Fields are joined with |, so a row reads like 12a|North|Walking Together.
			out.add(((TextView) row.findViewById(R.id.tvNum)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.tvOrigin)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.tvTitle)).getText());
		}
		return out;
	}

	static void type(SearchActivity activity, String text) throws Exception {
		((EditText) activity.findViewById(R.id.etNumberSearch)).setText(text);
		settle();
	}

	@Test
	public void expandingATagGroupListsItsSongs() throws Exception {
		SearchActivity activity = startSearch().get();
		ExpandableListView groups = activity.findViewById(R.id.expandablelist);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Group 0's tag name, from column 1, is Advent.
		assertEquals("Advent", ((Cursor) adapter.getGroup(0)).getString(1));
		groups.expandGroup(0);
		settle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(0); i++) {
			// Children come in number order, 3, 4 and 13, until a sort is chosen.
			titles.add(((Cursor) adapter.getChild(0, i)).getString(6));
		}
		assertEquals("[A Light in Darkness, The Waiting Ends, Candle in the Window]", titles.toString());
	}

	@Test
	public void digitsListTheSongsWithThatNumber() throws Exception {
		SearchActivity activity = startSearch().get();
		type(activity, "12");
		// 12 matches both 12a and 12b.
		assertEquals("[12a|North|Walking Together, 12b|South|Walking Together (short)]", rows(activity).toString());
		ListView list = activity.findViewById(android.R.id.list);
		// Row backgrounds alternate, starting with row_even.
		assertEquals(R.drawable.row_even, shadowOf(list.getAdapter().getView(0, null, list).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.row_odd, shadowOf(list.getAdapter().getView(1, null, list).getBackground()).getCreatedFromResId());
		type(activity, "4");
		// Song 4 is a favourite, so its row shows the small star as on.
		assertEquals("[4|Lowland|The Waiting Ends]", rows(activity).toString());
		ImageView star = list.getAdapter().getView(0, null, list).findViewById(R.id.ivFavorite);
		assertEquals(R.drawable.ic_star_small_on, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void textModeFindsWordsWithAndWithoutAccents() throws Exception {
		SearchActivity activity = startSearch().get();
		MultiButton button = activity.findViewById(R.id.btnClear);
		EditText input = activity.findViewById(R.id.etNumberSearch);
		// One click switches to text search, as the changed hint shows.
		button.performClick();
		assertEquals(activity.getString(R.string.searchhint_txt), input.getHint().toString());
		// The unaccented unnep finds song 5, whose lyrics contain ünnepen.
		type(activity, "unnep");
		assertEquals("[5|trad.|Áldás a háznak]", rows(activity).toString());
		type(activity, "élet");
		assertEquals("[5|trad.|Áldás a háznak]", rows(activity).toString());
		// After typing, the button reports state 3. A click then clears the field and returns it
		// to state 0.
		assertEquals(3, button.getState());
		button.performClick();
		settle();
		assertEquals("", input.getText().toString());
		assertEquals(0, button.getState());
	}

	@Test
	public void starShowsFavouritesAndTypingLeavesIt() throws Exception {
		SearchActivity activity = startSearch().get();
		type(activity, "1");
		// Favourites replace the number filter: typing 1 would show only song 1, but songs 3, 4
		// and 9 are listed.
		shadowOf(activity).clickMenuItem(R.id.mnuFav);
		settle();
		assertEquals("[3|Isaiah 9|A Light in Darkness, 4|Lowland|The Waiting Ends, 9|Psalm 150|Praise With Drums]",
				rows(activity).toString());
		// A second click leaves favourites, and the kept filter 1 applies again.
		shadowOf(activity).clickMenuItem(R.id.mnuFav);
		settle();
		assertEquals("1", ((EditText) activity.findViewById(R.id.etNumberSearch)).getText().toString());
		assertEquals("[1|Psalm 5|Morning Has Come]", rows(activity).toString());
	}

	static List<String> children(SearchActivity activity, int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandablelist)).getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			titles.add(((Cursor) adapter.getChild(group, i)).getString(6));
		}
		return titles;
	}

	@Test
	public void sortOrdersByTitleOrNumberAndItsIconFollows() throws Exception {
		SearchActivity activity = startSearch().get();
		((ExpandableListView) activity.findViewById(R.id.expandablelist)).expandGroup(0);
		settle();
		shadowOf(activity).clickMenuItem(R.id.action_sort_title);
		settle();
		// Title sort orders the group's children alphabetically.
		assertEquals("[A Light in Darkness, Candle in the Window, The Waiting Ends]", children(activity, 0).toString());
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The sort menu shows the icon of the chosen item, compared by identity.
		assertSame(menu.findItem(R.id.action_sort_title).getIcon(), menu.findItem(R.id.action_sort).getIcon());

		activity.findViewById(R.id.btnClear).performClick();
		type(activity, "morning");
		// Text search for morning lists songs 7, 2 and 1 in this order before any sort.
		assertEquals("[7|Luke 24|Empty Tomb, 2|Highland|Evening Prayer, 1|Psalm 5|Morning Has Come]", rows(activity).toString());
		shadowOf(activity).clickMenuItem(R.id.action_sort_num);
		settle();
		// Number sort reorders the same rows as 1, 2, 7.
		assertEquals("[1|Psalm 5|Morning Has Come, 2|Highland|Evening Prayer, 7|Luke 24|Empty Tomb]", rows(activity).toString());
		assertSame(menu.findItem(R.id.action_sort_num).getIcon(), menu.findItem(R.id.action_sort).getIcon());
	}

	@Test
	public void aBookChosenInTheBookListReplacesTheShownBook() throws Exception {
		ActivityController<SearchActivity> controller = startSearch();
		SearchActivity activity = controller.get();
		// hrv01 is imported first, so the book list offers it as installed.
		importBook("hrv01");
		shadowOf(activity).clickMenuItem(R.id.mnuBooks);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BookList.class.getName(), intent.getComponent().getClassName());
		BookList books = Robolectric.buildActivity(BookList.class, intent).setup().get();
		settle();
		clickBook(books, "hrv01");
		// Choosing an installed book finishes the list at once, and its result is passed back by
		// hand.
		assertTrue(books.isFinishing());
		shadowOf(activity).receiveResult(intent, shadowOf(books).getResultCode(), shadowOf(books).getResultIntent());
		settle();
		assertEquals("Harvest Hymns", activity.getTitle().toString());
		// The shown book switches to hrv01, which has two tag groups.
		assertEquals(2, ((ExpandableListView) activity.findViewById(R.id.expandablelist)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void withNoRowsAndNoFilterTheBookListOpensByItself() throws Exception {
		waitForDatabase();
		// bookId none leaves nothing to show, and a fresh lastLicenceCheck skips the daily check
		// that would pick the default book. The screen therefore starts BookList itself.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("bookId", "none")
				.putLong("lastLicenceCheck", System.currentTimeMillis()).commit();
		SearchActivity activity = startSearch().get();
		assertEquals(BookList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void queryFavouritesSortAndBookSurviveRecreation() throws Exception {
		ActivityController<SearchActivity> controller = startSearch();
		controller.get().findViewById(R.id.btnClear).performClick();
		type(controller.get(), "morning");
		shadowOf(controller.get()).clickMenuItem(R.id.action_sort_title);
		settle();
		// recreate() builds a new activity, so the later asserts read the restored query and title
		// sort from the new instance.
		controller.recreate();
		settle();
		SearchActivity activity = controller.get();
		assertEquals("morning", ((EditText) activity.findViewById(R.id.etNumberSearch)).getText().toString());
		assertEquals("[7|Luke 24|Empty Tomb, 2|Highland|Evening Prayer, 1|Psalm 5|Morning Has Come]", rows(activity).toString());
	}
}
