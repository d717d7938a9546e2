/*
 * Checks book downloads through the HTTP client against the local book server, cookie parsing, the
 * in-memory cookie store and the one-day cache expiry.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.remote.BookRemote;
import app.remote.CacheExpiry;

import com.dormedex.common.loader.HttpFileUtils;
import com.dormedex.common.widget.MemoryCookieHandler;
import com.dormedex.imakonyv.AppTestSupport;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetRulesTest extends AppTestSupport {

	/**
	 * Downloads into the temp directory, reads the file as text and deletes it, so each call
	 * leaves no file behind.
	 */
	static String download(ConnectionTask task) throws Exception {
		File file = new HttpFileUtils().downloadFile(task, System.getProperty("java.io.tmpdir"), null);
		String text = HttpFileUtils.readFile(file);
		file.delete();
		return text;
	}

	@Test
	public void bookDownloadPostsTheSeededTAndFollowsTheSessionRedirect() throws Exception {
		// Fixes the seed of the client's random source, so the same requests are sent on every
		// run.
		WebClient.SeededRandom.setSeed(1);
		assertTrue(download(BookRemote.getBook("evn01")).contains("Lamp Light"));
		assertTrue(download(BookRemote.getBookList()).contains("\"id\":\"evn01\""));
		assertTrue(download(BookRemote.getBook("evn01")).contains("Lamp Light"));
		assertTrue(download(BookRemote.getBook("hrv01")).contains("Bread on the Table"));
	}

	@Test
	public void cookieValuesAreReadUpToTheSemicolon() throws Exception {
		java.lang.reflect.Method extract = WebClient.class.getDeclaredMethod("extractCookie", String.class, String.class);
		extract.setAccessible(true);
		// extractCookie is private, so reflection reaches it. The value ends at the semicolon or
		// at the end of the header, and a name that is not present gives null.
		assertEquals("42", extract.invoke(null, "client", "a=1; client=42; Path=/"));
		assertEquals("42", extract.invoke(null, "client", "client=42"));
		assertEquals(null, extract.invoke(null, "client", "JSESSIONID=7"));
	}

	@Test
	public void memoryCookieHandlerKeepsCookiesPerHostAndReplacesByName() throws Exception {
		MemoryCookieHandler handler = new MemoryCookieHandler();
		URI uri = new URI("http://books.test/booklist");
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Set-Cookie", Arrays.asList("JSESSIONID=1", "client=5"));
		headers.put("X-Other", Collections.singletonList("x=1"));
		handler.put(uri, headers);
		// A later Set-Cookie with the same name replaces the earlier value, and headers other than
		// Set-Cookie are ignored.
		headers.put("Set-Cookie", Collections.singletonList("client=6"));
		handler.put(uri, headers);
		// Cookies are kept per host, so a different path on books.test receives them too.
		assertEquals("{Cookie=[JSESSIONID=1, client=6]}", handler.get(new URI("http://books.test/getBook/a"), new HashMap<String, List<String>>()).toString());
		// A value without an equals sign is dropped, and xclient is stored apart from client even
		// though its name ends with client.
		headers.put("Set-Cookie", Arrays.asList("flag", "xclient=7"));
		handler.put(uri, headers);
		assertEquals("{Cookie=[JSESSIONID=1, client=6, xclient=7]}", handler.get(uri, new HashMap<String, List<String>>()).toString());
		headers.put("Set-Cookie", Collections.singletonList("client=8"));
		handler.put(uri, headers);
		// Replacing client moves it to the end of the list.
		assertEquals("{Cookie=[JSESSIONID=1, xclient=7, client=8]}", handler.get(uri, new HashMap<String, List<String>>()).toString());
		assertTrue(handler.get(new URI("http://other.test/"), new HashMap<String, List<String>>()).isEmpty());
	}

	@Test
	public void cacheExpiresAfterOneDay() {
		long day = 24L * 3600 * 1000;
		// A timestamp exactly one day old already counts as older than a day, one a minute younger
		// does not, and a zero timestamp is stale.
		assertTrue(CacheExpiry.isOlderThanDay(System.currentTimeMillis() - day));
		assertFalse(CacheExpiry.isOlderThanDay(System.currentTimeMillis() - day + 60000));
		assertTrue(CacheExpiry.isStale(0));
		assertFalse(CacheExpiry.isStale(System.currentTimeMillis()));
	}
}
