package com.dormedex.imakonyv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import app.selrovex.BookDatabase;
import app.selrovex.DatabaseHelper;
import app.selrovex.SelroVexHelper;

import com.dormedex.common.DeviceIds;
import com.dormedex.common.db.Database;
import com.dormedex.imakonyv.ui.books.Book;
import com.dormedex.imakonyv.ui.books.BookList;
import com.dormedex.imakonyv.ui.detail.DetailPagerAdapter;
import com.dormedex.imakonyv.ui.search.SearchActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import store.billing.StoreBillingService;
import store.books.BookServer;

/**
 * Base of the app's tests: the app starts from its manifest (MainApplication), with the book
 * server stand-in from stubs/ on loopback and bookstore.url pointing at it. Static state that
 * outlives a test in the sandbox is reset after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static BookServer bookServer;

	static {
		try {
			bookServer = new BookServer(new File("stubs/books"));
			System.setProperty("bookstore.url", bookServer.start(0));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper and waits for background work until the condition holds (10 s at most). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets queued database, loader and main-looper work finish. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(15);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static SelroVexHelper helper() {
		return SelroVexHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	protected static SQLiteDatabase db() {
		return helper().getComponent("SongModule").getSchema().getDatabase();
	}

	/** Waits for MainApplication's first open: tables, default book and default licence. */
	protected static void waitForDatabase() throws Exception {
		drainExecutor();
		waitUntil(() -> helper().getState() == Database.State.OPEN);
	}

	/** Waits until the database executor has run what was queued on it before. */
	protected static void drainExecutor() throws Exception {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		helper().execute(done::countDown);
		assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** The launcher activity, once the database that MainApplication opens is open. */
	protected static ActivityController<SearchActivity> startSearch() throws Exception {
		waitForDatabase();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		settle();
		dismissDialog(controller.get(), "silence");
		return controller;
	}

	/** Imports a book of the book server stand-in as BookInstaller does, on the database executor. */
	protected static void importBook(String id) throws Exception {
		importCsv(id, new java.io.FileInputStream(new File("stubs/books/" + id + ".csv")));
	}

	protected static void importCsv(String id, java.io.InputStream csv) throws Exception {
		final BookDatabase books = (BookDatabase) helper().getComponent("SelroVexModule");
		helper().execute(() -> books.importStream(csv, id, true));
		drainExecutor();
		settle();
	}

	/** Clicks the row of the given book in the book list. */
	protected static void clickBook(BookList activity, String id) throws Exception {
		ListView list = activity.findViewById(R.id.books);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Book) list.getAdapter().getItem(i)).getId().equals(id)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no row for " + id);
	}

	/** Clicks the positive button of the dialog fragment with the tag. */
	protected static void clickPositive(FragmentActivity activity, String tag) throws Exception {
		android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	protected static void dismissDialog(FragmentActivity activity, String tag) throws Exception {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (f != null) {
			((DialogFragment) f).dismiss();
			settle();
		}
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getField(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	@After
	public void resetStatics() throws Exception {
		ExecutorService executor = (ExecutorService) getField(RuntimeEnvironment.getApplication(), "executor");
		executor.shutdown();
		executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		Object database = getStaticField(DatabaseHelper.class, "instance");
		if (database != null && getField(database, "database") != null) {
			((SQLiteDatabase) getField(database, "database")).close();
		}
		setStatic(SelroVexHelper.class, "instance", null);
		setStatic(DatabaseHelper.class, "instance", null);
		setStatic(DetailPagerAdapter.class, "lastDisplayedId", -2L);
		setStatic(DetailPagerAdapter.class, "fontSize", -1f);
		((Set<?>) getStaticField(app.feature.FeatureInstaller.class, "pendingNames")).clear();
		setStatic(DeviceIds.class, "uniqueId", null);
		StoreBillingService.clearPurchases();
	}

	private static Object getStaticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
