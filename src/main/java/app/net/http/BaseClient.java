/*
 * Base for clients of the book server. Subclasses return ConnectionTasks for the book list and for
 * a single book. The constructor can install a process-wide default cookie handler before any
 * request is made, and writeForm is a static helper that sends parameters as a request body.
 */
package app.net.http;

import android.annotation.SuppressLint;
import android.os.Build;

import com.dormedex.common.widget.MemoryCookieHandler;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

public abstract class BaseClient
{

    /**
     * When withCookies is true, a process-wide cookie handler is installed if none exists yet.
     */
    public BaseClient(boolean withCookies)
    {
        if (withCookies)
        {
            enableCookies();
        }
    }

    /**
     * Returns without writing when either argument is null. Keys and values are URL-encoded as
     * UTF-8 and joined with & in the map's iteration order, so {t=5} gives t=5. setDoOutput must
     * come first, and the body must be written before the response is read.
     */
    protected static void writeForm(HttpURLConnection con, Map<String, String> params) throws IOException
    {
        if (params == null || con == null)
        {
            return;
        }

        con.setDoOutput(true);

        StringBuilder content = new StringBuilder(100);

        for (String key : params.keySet())
        {
            if (content.length() > 0)
            {
                content.append("&");
            }

            content.append(String.format("%s=%s",
                    URLEncoder.encode(key, "UTF-8"),
                    URLEncoder.encode(params.get(key), "UTF-8")));
        }
        String contentStr = content.toString();
        con.addRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");
        con.getOutputStream().write(contentStr.getBytes());
        con.getOutputStream().close();
    }

    @SuppressLint("NewApi")
    protected static void enableCookies()
    {
        // An already installed handler is kept, so creating several clients never replaces it.
        // Platforms below GINGERBREAD_MR1 get MemoryCookieHandler rather than CookieManager.
        if (CookieHandler.getDefault() == null)
        {
            CookieHandler.setDefault(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? new MemoryCookieHandler() : new CookieManager());
        }
    }


    abstract public ConnectionTask getBookList();

    abstract public ConnectionTask getBook(String id);


}
