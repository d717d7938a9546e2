/*
 * Client for the book server at baseUrl. Cookies are handled in one of two ways. Below
 * GINGERBREAD_MR1 the code reads and writes headers by hand, keeping JSESSIONID in sessionId. On
 * newer platforms it queries the default CookieHandler, which super(true) installs. In both cases
 * a "client" cookie seeds the shared SeededRandom, and getBook sends its next value as form
 * parameter t.
 */
package app.net.http;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Class for retrieving server data
 */
public class WebClient extends BaseClient
{

	private String baseUrl;

	public WebClient(String baseUrl)
	{
		super(true);
		// A null baseUrl falls back to a fixed local server address. Paths such as booklist are
		// appended directly, so the base needs a trailing slash.
		this.baseUrl = baseUrl != null ? baseUrl
				: "http://192.168.1.102:8888/";
	}

	/**
	 * Process-wide generator shared by every WebClient and task; next and setSeed synchronize on
	 * the class.
	 */
	protected static class SeededRandom
	{
		private static Random seed;

		public static synchronized long next()
		{
			// Returns 1L<<32 until a seed is set. nextInt stays within int range, so a real value
			// can never equal this marker, and getBook compares against it.
			return seed != null ? seed.nextInt() : (1L << 32);
		}

		public static synchronized void setSeed(long seed)
		{
			SeededRandom.seed = new Random(seed);
		}

		public static void setSeedFromString(String val)
		{
			// A cookie value that is not a decimal long throws NumberFormatException.
			long seed = Long.valueOf(val);
			setSeed(seed);
		}
	}

	/**
	 * Returns the text after the first name= up to the next ; or the end of the string, or null if
	 * name= is absent. For client=42; Path=/ and name client, the start is 7, the ; is at 9, and
	 * the result is 42.
	 */
	private static String extractCookie(String name, String val)
	{
		String key = name + "=";
		int startOffset = 0;
		String result = null;
		if (val.contains(key))
		{
			startOffset = val.indexOf(key) + key.length();
			int stop = val.indexOf(";", startOffset);
			result = val.substring(startOffset, stop >= 0 ? stop : val
					.length());
		}

		return result;
	}

	private String sessionId;

	/**
	 * Scans every value of every response header, not only Set-Cookie. A value holding client=
	 * reseeds the generator and skips the JSESSIONID check for that value.
	 */
	private void readCookies(HttpURLConnection con)
	{
		Log.d("WSClient", "Manual cookie handling: get");
		for (String headerName : con.getHeaderFields().keySet())
		{
			List<String> strings = con.getHeaderFields().get(headerName);
			for (String value : strings)
			{
				{
					String clCook = extractCookie("client", value);
					if (clCook != null)
					{
						SeededRandom.setSeedFromString(clCook);
						continue;
					}
				}

				{
					String clCook = extractCookie("JSESSIONID", value);
					if (clCook != null)
					{
						sessionId = clCook;
						continue;
					}
				}
			}
		}
	}

	private void writeCookies(HttpURLConnection con)
	{
		Log.d("WSClient", "Manual cookie handling: Set");
		// Sends whatever sessionId last read from a response.
		con.addRequestProperty("Cookie", "JSESSIONID=" + sessionId + ";");
	}

	@Override
	public ConnectionTask getBookList()
	{

		return new ConnectionTask()
		{
			String urlString = baseUrl + "booklist";

			@Override
			public void handleResponse(InputStream stream,
					HttpURLConnection connection)
			{
				try
				{
					// Runs after the response stream is open, so the cookies of this response are
					// applied. url was set by openConnection earlier in getStream.
					applyCookies(url.toURI(), connection);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public HttpURLConnection openConnection() throws IOException
			{
				try
				{
					this.url = new URL(urlString);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					// Only older platforms need the session cookie added by hand; newer ones rely
					// on the installed CookieHandler.
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
					{
						writeCookies(con);
					}
					return con;
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
			}
		};
	}

	@Override
	public ConnectionTask getBook(final String bookId)
	{

		return new ConnectionTask()
		{
			String urlString = baseUrl + "getBook/" + bookId;

			// Adds the session cookie on older platforms. Once a seed exists, it also writes t as
			// a form body, which opens the output stream, so nothing can be written to this
			// connection afterwards.
			private HttpURLConnection connect(URL url) throws IOException
			{
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					writeCookies(con);
				}

				long t = SeededRandom.next();

				if (t != (1L << 32))
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("t", String.valueOf(t));
					writeForm(con, params);
				}

				return con;
			}

			@Override
			public void handleResponse(InputStream stream,
					HttpURLConnection connection)
			{
			}

			@Override
			public HttpURLConnection openConnection() throws IOException
			{
				try
				{
					url = new URL(urlString);
					HttpURLConnection con = connect(url);

					URI uri = url.toURI();

					// setFollowRedirects is static, so this turns on redirects for every
					// HttpURLConnection in the process.
					HttpURLConnection.setFollowRedirects(true);
					// Reading the response makes con.getURL() report the final URL after any
					// redirects.
					con.getInputStream();
					// redirected elsewhere: pick up the cookies and connect again
					if (!con.getURL().getPath().contains("getBook/" + bookId))
					{
						// A redirect may set a client cookie. Applying it reseeds the generator,
						// so the second connect sends a fresh t. Cookies are looked up for the
						// original URI, not the redirect target.
						applyCookies(uri, con);
						con.disconnect();
						con = connect(url);
					}
					return con;

				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
			}
		};

	}

	/**
	 * On newer platforms only the client cookie is read here, from the Cookie header lists the
	 * default handler returns for uri. JSESSIONID stays with the handler.
	 */
	protected void applyCookies(URI uri, HttpURLConnection con) throws IOException
	{
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			readCookies(con);
		}
		else
		{
			Map<String, List<String>> map = CookieHandler.getDefault().get(uri, new HashMap<String, List<String>>());
			for (String key : map.keySet())
			{
				List<String> values = map.get(key);
				for (String val : values)
				{
					String clCook = extractCookie("client", val);
					if (clCook != null)
					{
						SeededRandom.setSeedFromString(clCook);
					}
				}
			}

		}
	}

}
