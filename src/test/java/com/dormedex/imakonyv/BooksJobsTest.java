/*
 * Robolectric tests of the book list screen. Each test opens BookList, reads every row's status
 * through statuses(), and then drives the info dialog or the search screen to check installing,
 * buying, uninstalling and licence syncing. openBookList waits for the database and for the list
 * adapter. openCatalog also waits for four rows, so tests that assert on catalog rows start from
 * it. Database effects are read back with count(). The help-message test stops the book server and
 * restarts it on the same port in a finally block, so later tests still reach it.
 */
package com.dormedex.imakonyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.Product;
import app.selrovex.BookInstaller;

import com.dormedex.imakonyv.ui.books.Book;
import com.dormedex.imakonyv.ui.books.BookList;
import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BooksJobsTest extends AppTestSupport {

	/**
	 * Returns once the ListView has an adapter and settle() has run, so callers can read rows
	 * straight away. It does not wait for the catalog merge, so fewer than four rows may show yet.
	 */
	static BookList openBookList() throws Exception {
		waitForDatabase();
		BookList books = Robolectric.buildActivity(BookList.class).setup().get();
		waitUntil(() -> ((ListView) books.findViewById(R.id.books)).getAdapter() != null);
		settle();
		return books;
	}

	/** The book list once the server's catalog of four books is merged in. */
	static BookList openCatalog() throws Exception {
		BookList books = openBookList();
		// Without the server only vat01 shows, as the help-message test checks, so four rows means
		// the catalog has been merged in.
		waitUntil(() -> statuses(books).size() == 4);
		return books;
	}

	/** Each book id with the status its row shows. */
	static Map<String, String> statuses(BookList books) {
		ListView list = books.findViewById(R.id.books);
		Map<String, String> out = new LinkedHashMap<String, String>();
		// Each row view is built afresh with a null convertView, so its status text is read from
		// the adapter's current state. The LinkedHashMap keeps adapter order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.put(((Book) list.getAdapter().getItem(i)).getId(), ((TextView) row.findViewById(R.id.bookStatus)).getText().toString());
		}
		return out;
	}

	@Test
	public void bookListMergesInstalledBooksWithTheCatalog() throws Exception {
		BookList books = openCatalog();
		// Copying into a TreeMap sorts by id, so the assertion does not depend on the order in
		// which the adapter lists rows.
		assertEquals("{evn01=Not installed, hrv01=Not installed, kat01=Needs a newer app, vat01=Update available}",
				new java.util.TreeMap<String, String>(statuses(books)).toString());
		assertEquals(View.GONE, books.findViewById(R.id.helpMsg).getVisibility());
	}

	@Test
	public void aHelpMessageShowsWhenTheCatalogCannotBeHad() throws Exception {
		// The port is kept so the server can be restarted at the same address; without the
		// restart, later tests would find no catalog.
		int port = bookServer.getPort();
		bookServer.stop();
		try {
			BookList books = openBookList();
			waitUntil(() -> books.findViewById(R.id.helpMsg).getVisibility() == View.VISIBLE);
			// With the catalog unreachable, only the locally installed book remains.
			assertEquals("{vat01=Installed}", statuses(books).toString());
		} finally {
			bookServer.start(port);
		}
	}

	@Test
	public void installingALicensedBookQueuesDownloadsAndImportsIt() throws Exception {
		SearchActivity search = startSearch().get();
		// Typing a number leaves a filter on the search screen; the final asserts check that the
		// requery result clears it.
		SearchJobsTest.type(search, "12");
		shadowOf(search).clickMenuItem(R.id.mnuBooks);
		Intent request = shadowOf(search).getNextStartedActivityForResult().intent;
		// BookList is built from the exact intent the search screen asked for, so its result can
		// later be handed back through receiveResult.
		BookList books = Robolectric.buildActivity(BookList.class, request).setup().get();
		waitUntil(() -> statuses(books).size() == 4);
		clickBook(books, "hrv01");
		// Parking a waiting task on helper() before the positive click holds back the queued
		// install, which is what lets the row be seen as Queued. countDown releases it.
		CountDownLatch hold = new CountDownLatch(1);
		helper().execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		clickPositive(books, "info");
		assertEquals("Queued", statuses(books).get("hrv01"));
		hold.countDown();
		waitUntil(() -> "Installed".equals(statuses(books).get("hrv01")));
		// Installing hrv01 brings three songs into v_songs.
		assertEquals(3, count("SELECT * FROM v_songs WHERE bookId='hrv01'"));

		books.onBackPressed();
		Intent result = shadowOf(books).getResultIntent();
		// On receiving requery=true, the search screen empties the number field and shows the
		// grouped list again, as the last two asserts check.
		assertTrue(result.getBooleanExtra("requery", false));
		shadowOf(search).receiveResult(request, shadowOf(books).getResultCode(), result);
		settle();
		assertEquals("", ((EditText) search.findViewById(R.id.etNumberSearch)).getText().toString());
		assertEquals(View.VISIBLE, search.findViewById(R.id.expandablelist).getVisibility());
	}

	@Test
	public void buyingABookWithoutLicenceShowsTheStoresUnpaidAnswer() throws Exception {
		BookList books = openCatalog();
		clickBook(books, "evn01");
		clickPositive(books, "info");
		// The refusal shows a toast naming the book, and neither the licence nor the row status
		// changes.
		assertEquals("The store did not sell evn01 (4)", ShadowToast.getTextOfLatestToast());
		// The installer is fetched by its component key and cast, so both the key and the type
		// must match what helper() registers.
		BookInstaller installer = (BookInstaller) helper().getComponent("FeatureModule");
		assertFalse(installer.hasLicense("evn01"));
		assertEquals("Not installed", statuses(books).get("evn01"));
	}

	@Test
	public void anIncompatibleBookOpensTheStorePage() throws Exception {
		waitForDatabase();
		// A controller is kept instead of calling openCatalog, so that the activity can be
		// recreated while the info dialog is up.
		ActivityController<BookList> controller = Robolectric.buildActivity(BookList.class).setup();
		waitUntil(() -> ((ListView) controller.get().findViewById(R.id.books)).getAdapter() != null && statuses(controller.get()).size() == 4);
		clickBook(controller.get(), "kat01");
		// A rotation recreates the info dialog from its arguments.
		BookList books = controller.recreate().get();
		settle();
		clickPositive(books, "info");
		// Confirming an incompatible book starts ACTION_VIEW on a market: URI rather than a
		// purchase.
		Intent intent = shadowOf(books).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
	}

	@Test
	public void anUnlicensedInstalledBookIsUninstalledWhenChosen() throws Exception {
		BookList books = openCatalog();
		clickBook(books, "vat01");
		// No dialog is confirmed here: choosing the unlicensed book alone shows the
		// book_unlicenced toast. drainExecutor then lets the background uninstall run.
		assertEquals(books.getString(R.string.book_unlicenced, "vat01"), ShadowToast.getTextOfLatestToast());
		drainExecutor();
		waitUntil(() -> "Not installed".equals(statuses(books).get("vat01")));
		// The songs table itself is checked, so the rows are really gone, and the list stays open
		// afterwards.
		assertEquals(0, count("SELECT * FROM songs WHERE bookId='vat01'"));
		assertFalse(books.isFinishing());
	}

	@Test
	public void licenceSyncPutsTheInventoryInTheFeatureTableAtMostDaily() throws Exception {
		// before is read first, so the stored sync time can be shown to come from this run.
		long before = System.currentTimeMillis();
		BookList first = openBookList();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		long synced = prefs.getLong("lastLicenceSync", 0);
		assertTrue(synced >= before);
		// After the first sync the features table is still empty, while hasLicense already reports
		// hrv01 as licensed.
		assertEquals(0, count("SELECT * FROM features"));
		BookInstaller installer = (BookInstaller) helper().getComponent("FeatureModule");
		assertTrue(installer.hasLicense("hrv01"));

		// Recording a purchase adds one features row. Reopening the list the same day leaves
		// lastLicenceSync unchanged, so no second sync ran.
		installer.updateFeatureState("evn01", Product.PurchaseState.PURCHASED, 1L, null);
		first.finish();
		openBookList();
		assertEquals(synced, prefs.getLong("lastLicenceSync", 0));
		assertEquals(1, count("SELECT * FROM features"));
	}

	@Test
	public void dailyLicenceCheckFallsBackToTheDefaultBook() throws Exception {
		waitForDatabase();
		importBook("hrv01");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A lastLicenceCheck of now skips the daily check, so the chosen hrv01 stays and its title
		// shows.
		prefs.edit().putString("bookId", "hrv01").putLong("lastLicenceCheck", System.currentTimeMillis()).commit();
		SearchActivity checkedToday = startSearch().get();
		assertEquals("Harvest Hymns", checkedToday.getTitle().toString());
		checkedToday.finish();

		// Resetting the check time to 0 makes the check run. The shown book falls back to vat01,
		// and a new check time is stored.
		prefs.edit().putLong("lastLicenceCheck", 0).commit();
		SearchActivity activity = startSearch().get();
		assertEquals("Village Songs", activity.getTitle().toString());
		assertEquals("vat01", prefs.getString("bookId", null));
		assertTrue(prefs.getLong("lastLicenceCheck", 0) > 0);
	}

	/**
	 * Returns the number of rows the query yields and closes the cursor before returning. Callers
	 * put ids inline in the SQL string.
	 */
	static int count(String sql) {
		android.database.Cursor c = db().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
