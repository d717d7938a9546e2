package app.remote;

import app.net.http.BaseClient;
import app.net.http.ConnectionTask;
import app.net.http.WebClient;

public class BookRemote
{

    /**
     * One client serves the process. Creating it installs the default cookie handler. The system
     * property bookstore.url points it at another book server.
     */
    private static BaseClient client = new WebClient(
            System.getProperty("bookstore.url", "https://bookstore.example/"));

    public static ConnectionTask getBookList()
    {
        return client.getBookList();
    }

    public static ConnectionTask getBook(String bookId)
    {
        return client.getBook(bookId);
    }
}
