/*
 * Robolectric tests of screen-wide behaviour: the silence offer on the search screen, the progress
 * dialog while a book import runs, and the animations on back and up. launch() waits for the
 * database, builds SearchActivity and settles, so a dialog shown at start is present when it
 * returns. The silence tests set shared preferences and notification policy access through the
 * NotificationManager shadow, and read the result from AudioManager's ringer mode.
 */
package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.selrovex.BookDatabase;

import com.dormedex.imakonyv.ui.books.BookList;
import com.dormedex.imakonyv.ui.detail.DetailActivity;
import com.dormedex.imakonyv.ui.detail.DetailPagerAdapter;
import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class ScreenJobsTest extends AppTestSupport {

	static SearchActivity launch() throws Exception {
		waitForDatabase();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		settle();
		return activity;
	}

	@Test
	public void silentModeIsOfferedAtMostEvery70MinutesAndEnableSilences() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SearchActivity first = launch();
		// Without notification policy access, enabling opens the access settings instead of
		// changing the ringer.
		clickPositive(first, "silence");
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// A second launch right after the first does not offer silence again.
		SearchActivity again = launch();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("silence"));

		// Setting timeSuggestedSilence to 0 makes the offer due again. With access granted,
		// enabling then sets the ringer to silent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timeSuggestedSilence", 0).commit();
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		clickPositive(launch(), "silence");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void useFlightModeLeavesTheRingerAlone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With UseFlightMode on, enabling neither opens settings nor changes the ringer, even
		// though access is granted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseFlightMode", true).commit();
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		SearchActivity activity = launch();
		clickPositive(activity, "silence");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	@Test
	public void aProgressDialogShowsWhileTheDatabaseIsBusy() throws Exception {
		SearchActivity activity = startSearch().get();
		// The import reads from a pipe and blocks until data is written. This keeps the database
		// busy long enough for the progress dialog to be seen.
		PipedOutputStream csv = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(csv);
		BookDatabase books = (BookDatabase) helper().getComponent("SelroVexModule");
		helper().execute(() -> books.importStream(in, "hrv01", true));
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null);
		// The CSV is written only after the dialog appears. Closing the output ends the stream, so
		// the import can finish and the dialog goes away.
		try (FileInputStream file = new FileInputStream("stubs/books/hrv01.csv")) {
			file.transferTo(csv);
		}
		csv.close();
		drainExecutor();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null);
	}

	@Test
	public void backAndUpSlideAndBackFromSearchForgetsTheShownSong() throws Exception {
		DetailActivity detail = DetailJobsTest.openSong("5");
		// Opening song 5 records it as the last displayed id.
		assertEquals(5L, DetailPagerAdapter.getLastDisplayedId());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		// Back finishes the activity with push_right_out as the entering animation.
		assertEquals(R.anim.push_right_out, shadowOf(detail).getPendingTransitionEnterAnimationResourceId());

		DetailActivity up = Robolectric.buildActivity(DetailActivity.class, detail.getIntent()).setup().get();
		settle();
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertTrue(up.isFinishing());
		// Up finishes it with push_right_in as the exiting animation.
		assertEquals(R.anim.push_right_in, shadowOf(up).getPendingTransitionExitAnimationResourceId());

		SearchActivity search = launch();
		// Launch may offer silence, so that dialog is dismissed before the menu is used.
		dismissDialog(search, "silence");
		// Up on the search screen starts BookList.
		shadowOf(search).clickMenuItem(android.R.id.home);
		assertEquals(BookList.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		search.onBackPressed();
		assertTrue(search.isFinishing());
		// Back on the search screen resets the last displayed id to -2.
		assertEquals(-2L, DetailPagerAdapter.getLastDisplayedId());
	}
}
