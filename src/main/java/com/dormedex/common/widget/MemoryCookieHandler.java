package com.dormedex.common.widget;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A memory backed cookie handler that can be used with a URLConnection.
 */
public class MemoryCookieHandler extends CookieHandler {

    // the cookie store, in memory, keyed by host
    private static Map<String, Map<String, List<String>>> cookieStore;

    /**
     * The store is static, so every instance shares the one map created by the first constructor
     * call.
     */
    public MemoryCookieHandler() {

        // Null check to avoid re-creating the cookie store
        if (cookieStore == null) {
            cookieStore = new HashMap<String, Map<String, List<String>>>();
        }
    }

    /**
     * Takes the text before the first '='. A value without '=' throws IllegalArgumentException,
     * so put skips it.
     */
    private static String extractName(final String cookie) {
        final int end = cookie.indexOf("=");
        if (end < 0) {
            throw new IllegalArgumentException("Cookie without '=': " + cookie);
        }
        return cookie.substring(0, end);
    }

    /**
     * Replaces at most one stored cookie: the first with the new cookie's name. A stored "id=1"
     * stays beside a new "sid=2".
     */
    private void addCookie(final String cookie, final List<String> cookies) {
        final String name = extractName(cookie);
        for (final String potentialOldCookie : cookies) {
            if (name.equals(extractName(potentialOldCookie))) {
                cookies.remove(potentialOldCookie);
                // Leaving the loop right after remove keeps the for-each iterator from moving on
                // over the changed list, which can throw ConcurrentModificationException.
                break;
            }
        }
        cookies.add(cookie);
    }

    /**
     * Returns the stored cookie headers for the host of the given URI, or an
     * empty map if none were stored. The "Cookie" entry can be used as the
     * request header.
     */
    @Override
    public Map<String, List<String>> get(final URI uri,
            final Map<String, List<String>> requestHeaders) {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        // empty map returned when nothing is stored for the host
        final Map<String, List<String>> map = new HashMap<String, List<String>>();

        if ((cookieStore != null) && (cookieStore.get(uri.getHost()) != null)) {
            // This is a read-only view of the stored map, so later put calls for the same host
            // show through it.
            return Collections.unmodifiableMap(MemoryCookieHandler.cookieStore.get(uri.getHost()));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Stores the values of every header field whose key is either "Set-Cookie2"
     * or "Set-Cookie" (ignoring case) under the "Cookie" entry of the URI's host.
     * A stored cookie with the name of a new cookie is replaced by it.
     *
     * @param uri             the <tt>URI</tt> for which cookies are presented
     * @param responseHeaders the headers map of an http response.
     */
    @Override
    public void put(final URI uri,
            final Map<String, List<String>> responseHeaders) {
        if (uri == null || responseHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        final String host = uri.getHost();

        if (cookieStore == null) {
            return;
        }

        for (final String headerName : responseHeaders.keySet()) {
            if ((headerName == null)
                    || (!headerName.equalsIgnoreCase("Set-Cookie2") && !headerName.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }

            // Set-Cookie and Set-Cookie2 values both end up in the same "Cookie" list of the host.
            Map<String, List<String>> cookies = cookieStore.get(uri.getHost());
            if (cookies == null) {
                cookies = new HashMap<String, List<String>>();
            }

            List<String> newCookies = cookies.get("Cookie");
            if (newCookies == null) {
                newCookies = new ArrayList<String>();
            }

            for (final String c : responseHeaders.get(headerName)) {
                // Only IllegalArgumentException is swallowed; that value is skipped and the rest
                // are still stored.
                try {
                    addCookie(c, newCookies);
                } catch (final IllegalArgumentException e) {
                }

            }

            cookies.put("Cookie", newCookies);

            cookieStore.put(host, cookies);
        }
    }
}
