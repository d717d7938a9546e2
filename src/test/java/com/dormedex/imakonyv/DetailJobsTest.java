/*
 * Robolectric tests of the song detail screen, reached the way a user reaches it. openSong types a
 * number into SearchActivity, clicks the first result and builds DetailActivity from the intent
 * that click started. Songs are pages in a ViewPager, and its DetailPagerAdapter maps a position
 * to a Fragment, which lyrics() uses to find the current page's lyrics view. swipe moves the pager
 * by a signed offset and settles. The tests cover paging across all songs, favourites checked
 * against the songs table, related songs, text size kept across pages and restarts, help, and the
 * large-screen layout, in which no activity is started.
 */
package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedex.imakonyv.ui.detail.DetailActivity;
import com.dormedex.imakonyv.ui.detail.DetailFragment;
import com.dormedex.imakonyv.ui.detail.DetailPagerAdapter;
import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class DetailJobsTest extends AppTestSupport {

	/** Types the number in the search screen, clicks the first row and starts the activity it asks for. */
	static DetailActivity openSong(String number) throws Exception {
		SearchActivity search = startSearch().get();
		SearchJobsTest.type(search, number);
		ListView list = search.findViewById(android.R.id.list);
		// Row 0 is clicked, so the typed number must put the wanted song first.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent intent = shadowOf(search).getNextStartedActivity();
		// The component check makes sure the click started DetailActivity before that intent is
		// used to build it.
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		settle();
		return detail;
	}

	static ViewPager pager(DetailActivity activity) {
		return activity.findViewById(R.id.pager);
	}

	static TextView lyrics(DetailActivity activity) {
		ViewPager pager = pager(activity);
		// The key kept for the current position is cast to Fragment. Its view must already exist,
		// because getView() returns null before the fragment's view is created, which is why each
		// swipe settles.
		Fragment page = (Fragment) ((DetailPagerAdapter) pager.getAdapter()).getKeyForPosition(pager.getCurrentItem());
		return page.getView().findViewById(R.id.tvLyrics);
	}

	static void swipe(DetailActivity activity, int by) throws Exception {
		ViewPager pager = pager(activity);
		// The raw sum is passed to setCurrentItem, and ViewPager clamps it to its page range; that
		// clamping is how a swipe past the last song stays on song 14.
		pager.setCurrentItem(pager.getCurrentItem() + by);
		settle();
	}

	@Test
	public void aRowOpensThePagerAtThatSongAndPagesThroughAllSongs() throws Exception {
		DetailActivity activity = openSong("5");
		assertEquals("5 - Áldás a háznak", activity.getTitle().toString());
		assertEquals("trad.", activity.getSupportActionBar().getSubtitle().toString());
		assertEquals("Christmas, Joy", ((TextView) activity.findViewById(R.id.tvTags)).getText().toString());
		assertTrue(lyrics(activity).getText().toString().contains("ünnepen.\n\n2. Szép"));
		// Ten forward swipes take song 5 to 14. 12a and 12b share a number but are separate pages.
		String[] forward = {"6 - Stars Over the Stable", "7 - Empty Tomb", "8 - River of Peace", "9 - Praise With Drums",
				"10 - Harvest Home", "11 - Ébredj, lélek", "12a - Walking Together", "12b - Walking Together (short)",
				"13 - Candle in the Window", "14 - Green Pastures"};
		for (String title : forward) {
			swipe(activity, 1);
			assertEquals(title, activity.getTitle().toString());
		}
		// One more swipe leaves the title unchanged, showing that 14 is the last page.
		swipe(activity, 1);
		assertEquals("14 - Green Pastures", activity.getTitle().toString());
		// Fourteen backward swipes take song 14 to song 1, passing the song first opened, so the
		// pager holds songs on both sides of it.
		String[] back = {"13 - Candle in the Window", "12b - Walking Together (short)", "12a - Walking Together",
				"11 - Ébredj, lélek", "10 - Harvest Home", "9 - Praise With Drums", "8 - River of Peace", "7 - Empty Tomb",
				"6 - Stars Over the Stable", "5 - Áldás a háznak", "4 - The Waiting Ends", "3 - A Light in Darkness",
				"2 - Evening Prayer", "1 - Morning Has Come"};
		for (String title : back) {
			swipe(activity, -1);
			assertEquals(title, activity.getTitle().toString());
		}
	}

	@Test
	public void theFirstSongOpensWithItsTitleAndPagesForward() throws Exception {
		DetailActivity activity = openSong("1");
		assertEquals("1 - Morning Has Come", activity.getTitle().toString());
		// No earlier rows: the empty backward window still hands its loader on.
		swipe(activity, 5);
		assertEquals("6 - Stars Over the Stable", activity.getTitle().toString());
	}

	@Test
	public void theStarMarksAndUnmarksTheShownSong() throws Exception {
		DetailActivity activity = openSong("5");
		ImageButton star = activity.findViewById(R.id.btnMarkFav);
		// The drawable's source resource shows the star state: the add-star icon means the song is
		// not yet a favourite.
		assertEquals(R.drawable.ic_action_add_star_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		settle();
		assertEquals(R.drawable.ic_action_remove_star_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
		// favourite() looks up by _id; here song number 5 is also row id 5.
		assertEquals(1, favourite(5));
		// The title is unchanged, so marking a favourite does not move the pager.
		assertEquals("5 - Áldás a háznak", activity.getTitle().toString());
		star.performClick();
		settle();
		assertEquals(0, favourite(5));
		assertEquals(R.drawable.ic_action_add_star_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Reads the favorite column of one songs row. With no matching row the cursor stays before the
	 * first row and getInt throws.
	 */
	static int favourite(int songId) {
		android.database.Cursor c = db().rawQuery("SELECT favorite FROM songs WHERE _id=?", new String[] {String.valueOf(songId)});
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	@Test
	public void relatedSongsShowOnlyWhenTheGidIsSharedAndOpenTheChosenOne() throws Exception {
		DetailActivity activity = openSong("3");
		View related = activity.findViewById(R.id.btnRelated);
		assertEquals(View.VISIBLE, related.getVisibility());
		related.performClick();
		settle();
		// The related-songs dialog is found by its tag, and its root view is the ListView.
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("myDialogTAG").getView();
		// Song 3 has exactly one related song, song 4.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("The Waiting Ends", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Choosing the related song starts an activity with rowId 4.
		assertEquals(4L, intent.getLongExtra("rowId", -1));
		// Four swipes from song 3 reach song 7, which has no related songs here. The button turns
		// INVISIBLE and so keeps its layout space.
		swipe(activity, 4);
		assertEquals("7 - Empty Tomb", activity.getTitle().toString());
		assertEquals(View.INVISIBLE, related.getVisibility());
	}

	@Test
	public void volumeKeysResizeAllPagesAndTheSizeIsKept() throws Exception {
		DetailActivity activity = openSong("5");
		TextView text = lyrics(activity);
		float before = text.getTextSize();
		text.requestFocus();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		float after = text.getTextSize();
		// One volume-up step scales the size by 3 percent; for example, 20px becomes 20.6px.
		assertEquals(before * 1.03f, after, 0.01f);
		swipe(activity, 1);
		// The next page picks up the new size.
		assertEquals(after, lyrics(activity).getTextSize(), 0.01f);
		activity.finish();
		// A fresh activity built from the same intent still shows the larger size, so the size
		// outlives the activity.
		DetailActivity next = Robolectric.buildActivity(DetailActivity.class, activity.getIntent()).setup().get();
		settle();
		assertEquals(after, lyrics(next).getTextSize(), 0.01f);
	}

	@Test
	public void helpMenuOpensTheHelpDialog() throws Exception {
		DetailActivity activity = openSong("5");
		shadowOf(activity).clickMenuItem(R.id.mnuHelp);
		settle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("help"));
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheSongOpensBesideTheList() throws Exception {
		SearchActivity search = startSearch().get();
		SearchJobsTest.type(search, "7");
		ListView list = search.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		settle();
		assertNull(shadowOf(search).getNextStartedActivity());
		assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.lyricsfr) instanceof DetailFragment);
		assertEquals("Easter, Joy", ((TextView) search.findViewById(R.id.tvTags)).getText().toString());
		assertEquals("7 - Empty Tomb", search.getTitle().toString());
	}
}
