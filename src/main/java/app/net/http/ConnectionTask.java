/*
 * Wraps one HTTP request. getStream calls the subclass's openConnection, takes the input stream,
 * hands it with the connection to handleResponse, then returns it. close and getContentLength use
 * the fields that getStream sets, so getStream must run before either one.
 */
package app.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ConnectionTask
{
    protected URL url;
    protected HttpURLConnection connection;
    protected InputStream stream;

    public abstract void handleResponse(InputStream stream, HttpURLConnection connection);

    public abstract HttpURLConnection openConnection() throws IOException;


    public final InputStream getStream() throws IOException
    {
        // Subclasses may set url inside openConnection, and handleResponse runs after that, so it
        // can rely on it.
        connection = openConnection();
        handleResponse(stream = connection.getInputStream(), connection);
        return stream;
    }

    public void close()
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        connection.disconnect();
    }

    public int getContentLength()
    {
        return connection.getContentLength();
    }
}
