/*
 * SQLite component for books and their entries. importStream marks the database BUSY, then
 * importBookData clears the book's old rows, parses the CSV into the books, songs and identifiers
 * tables and rebuilds tags, and the state returns to OPEN. Other methods read books back, delete
 * them, and reload the bundled default book on each state change. The static helpers work on
 * cursors or Book lists and need no instance.
 */
package app.selrovex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import app.csv.CsvReader;
import app.net.http.BookListLoader;
import app.remote.BookRemote;
import app.selrovex.schema.SelroVexModule;

import com.dormedex.common.db.AsyncDbController;
import com.dormedex.common.db.Database;
import com.dormedex.common.db.DatabaseManager;
import com.dormedex.common.db.DbComponent;
import com.dormedex.common.cursor.SqlCursorLoader;
import com.dormedex.imakonyv.ui.books.Book;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookDatabase extends DbComponent<SQLiteDatabase>
{

    /**
     * Used to open assets, to write the default preference and to build Book objects from cursors.
     */
    private Context context;

    public static final String[] BOOK_DESCRIPTION_COLUMNS = new String[]{"_id", "bookId",
            "title", "description"
    };

    /**
     * getBookById and buildBookTable both project this column order, so Book.fromCursor sees the
     * same layout from each.
     */
    public static final String[] BOOK_COLUMNS = new String[]{"_id", "bookId",
            "title", "country", "language", "icon", "version", "description"
    };


    public BookDatabase(Context context)
    {
        super(new SelroVexModule());
        this.context = context;
    }

    /**
     * Returns 0, or 1 if reading the CSV throws IOException; the reader is closed in both cases.
     * Each accepted row has 18 fields. A first field of b adds a books row, x adds only an
     * identifiers row (a deleted entry), and any other value adds a songs row plus an identifiers
     * row. A non-numeric number field throws NumberFormatException, which is not caught here.
     */
    private int importBooks(SQLiteDatabase dest, CsvReader book, String fileName)
    {
        int err = 0;
        int i = 0;
        // A single ContentValues is reused for every insert, so it is cleared before each row.
        ContentValues values = new ContentValues();
        try
        {
            String[] nextLine;
            // nextLine[] is an array of values from the line

            Log.d("DBImpEx", "Import started. book=" + fileName);
            while ((nextLine = book.readNext()) != null)
            {
                int len = nextLine.length;
                // Rows of any other width are logged and skipped without being counted in i.
                if (len != 18)
                {
                    Log.d("DBImpEx", "Skipping line=" + Arrays.toString(nextLine)
                            + " because of length != 18: " + len);
                    continue;
                }

                values.clear();
                if ("b".equals(nextLine[0]))
                {
                    // An empty id column falls back to fileName, which is the bookId given to
                    // importStream.
                    if (nextLine[1].length() > 0)
                    {
                        values.put("bookId", nextLine[1]);
                    }
                    else
                    {
                        values.put("bookId", fileName);
                    }
                    values.put("title", nextLine[2]);
                    values.put("country", nextLine[3]);
                    values.put("language", nextLine[4]);
                    values.put("version",
                            Integer.valueOf(nextLine[5]));
                    values.put("description", nextLine[6]);
                    dest.insert("books", null, values);
                }
                else
                {
                    // Entry rows: columns 5 to 7 go only to identifiers, and the rest go to songs.
                    if (!"x".equals(nextLine[0])) // not
                    // deleted!!
                    {

                        if (nextLine[1].length() > 0)
                        {
                            values.put("bookId", nextLine[1]);
                        }
                        else
                        {
                            values.put("bookId", fileName);
                        }
                        values.put("locid", nextLine[2]);
                        if (nextLine[3].length() > 0)
                        {
                            values.put("gid", Integer.valueOf(nextLine[3]));
                        }
                        if (nextLine[4].length() > 0)
                        {
                            values.put("sectionid",
                                    Integer.valueOf(nextLine[4]));
                        }
                        else
                        {
                            // A missing section defaults to 1.
                            values.put("sectionid", Integer.valueOf(1));
                        }
                        values.put("region", nextLine[8]);
                        values.put("title", nextLine[9]);
                        values.put("text", nextLine[10]);
                        // NFD splits accented letters into a base letter plus combining marks, and
                        // removing non-ASCII drops the marks. For example, Ének is stored as Enek,
                        // so searches can ignore accents.
                        values.put(
                                "text_search",
                                Normalizer.normalize(nextLine[10], Normalizer.Form.NFD).replaceAll(
                                        "[^\\x00-\\x7F]", ""));
                        values.put("score", nextLine[11]);
                        values.put("mid", nextLine[12]);
                        values.put("tags", nextLine[13]);
                        if (nextLine[14].length() > 0)
                        {
                            values.put("weight",
                                    Integer.valueOf(nextLine[14]));
                        }
                        values.put("loc_lnk", nextLine[15]);
                        if (nextLine[16].length() > 0)
                        {
                            values.put("isPrayer",
                                    Integer.valueOf(nextLine[16]));
                        }
                        else
                        {
                            // A missing isPrayer defaults to 0 rather than being left unset like
                            // gid and weight.
                            values.put("isPrayer", Integer.valueOf(0));
                        }
                        dest.insert("songs", null, values);

                        // identifiers table
                        {
                            // Without this clear, the songs columns would still be in values and
                            // would go into identifiers too.
                            values.clear();
                            if (nextLine[1].length() > 0)
                            {
                                values.put("bookId", nextLine[1]);
                            }
                            else
                            {
                                values.put("bookId", fileName);
                            }
                            values.put("locid", nextLine[2]);
                            values.put("num_id", nextLine[5]);
                            values.put("subId1", nextLine[6]);
                            values.put("subOrigin1", nextLine[7]);
                            dest.insert("identifiers", null, values);
                        }

                    }
                    else
                    // deleted records--only
                    // insert ids
                    {
                        // Deleted entries keep only their identifier row.
                        if (nextLine[1].length() > 0)
                        {
                            values.put("bookId", nextLine[1]);
                        }
                        else
                        {
                            values.put("bookId", fileName);
                        }

                        values.put("locid", nextLine[2]);
                        values.put("num_id", nextLine[5]);
                        values.put("subId1", nextLine[6]);
                        values.put("subOrigin1", nextLine[7]);

                        dest.insert("identifiers", null, values);
                    }

                }

                i++;
            }

            Log.d("DBImpEx", "Import finished. Imported lines: " + i);

        }
        catch (IOException e)
        {
            err = 1;
        }

        if (book != null)
        {
            try
            {
                book.close();
            }

            catch (IOException ignored)
            {
            }
        }

        return err;
    }

    /**
     * A null cursor gives an empty list. Rows are read from the cursor's current position onward,
     * and the cursor is left open.
     */
    public static List<Book> readBooks(Context ctx, Cursor cursor)
    {

        ArrayList<Book> books = new ArrayList<Book>();

        if (cursor == null)
        {
            return books;
        }
        while (cursor.moveToNext())
        {
            books.add(Book.fromCursor(ctx, cursor));
        }
        return books;
    }

    // adds every new book that none of the existing books matches
    public static List<Book> mergeBooks(List<Book> existingBooks, List<Book> newBooks)
    {
        // Either list being null gives null. Otherwise existingBooks is changed in place and
        // returned. Each new book goes to existing books in order until one's mergeFrom returns
        // true, and it is appended only if none does. Books appended earlier in this loop are also
        // checked, so a repeat in newBooks can merge into its own earlier copy.
        if (existingBooks == null || newBooks == null)
        {
            return null;
        }

        for (Book book : newBooks)
        {
            boolean found = false;
            for (Book eb : existingBooks)
            {
                if (eb.mergeFrom(book))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                existingBooks.add(book);
            }
        }
        return existingBooks;
    }

    /**
     * The old rows for fileName are deleted before the insert, so importing the same id twice
     * replaces the book instead of duplicating it. The status of importBooks is returned after
     * onClose and rebuildTags have run.
     */
    private int importBookData(SQLiteDatabase dest, CsvReader book, String fileName)
    {
        schema.onStatus(dest, fileName);
        SelroVexModule.deleteBook(dest, fileName);
        int status = importBooks(dest, book, fileName);
        schema.onClose(dest);
        SelroVexModule.rebuildTags(dest, fileName);
        return status;
    }

    public static BookListLoader createSyncer(Context context)
    {
        // The loader gets a null handler and uses the app's files directory for its download.
        return new BookListLoader(context, null, BookRemote.getBookList(), context.getFilesDir().getAbsolutePath());
    }

    /**
     * Same algorithm as mergeBooks, but it matches with mergeVersion.
     */
    public static List<Book> mergeBooksByKey(List<Book> existingBooks, List<Book> newBooks)
    {
        if (existingBooks == null || newBooks == null)
        {
            return null;
        }

        for (Book book : newBooks)
        {
            boolean found = false;
            for (Book eb : existingBooks)
            {
                if (eb.mergeVersion(book))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                existingBooks.add(book);
            }
        }

        return existingBooks;
    }

    @Override
    public String getComponentName()
    {
        return "SelroVexModule";
    }

    /**
     * A null stream returns 0 and changes no state. The BUSY state carries the caller's locked
     * flag. OPEN is set with true only when the import returned 0. The stream is not closed here,
     * so callers must close it.
     */
    public int importStream(InputStream stream, String bookId, boolean locked)
    {
        int status = 0;
        if (stream != null)
        {
            SQLiteDatabase dest = schema.getDatabase();
            getManager().setState(Database.State.BUSY, "Importing book:" + bookId, locked);
            // The reader splits on commas with double-quote quoting; the last argument is passed
            // on to CsvReader unchanged.
            status = importBookData(dest, new CsvReader(new InputStreamReader(stream), ',', '"',
                    1), bookId);
            getManager().setState(Database.State.OPEN, null, status == 0);
        }

        return status;
    }

    public SqlCursorLoader buildBookTable(Context context)
    {
        // Every book row, with no filter and no ordering.
        return new SqlCursorLoader(context, "books",
                BOOK_COLUMNS, null, null,
                null, null, schema.getDatabase());
    }


    /**
     * Changes no manager state by itself; uninstallBook wraps it in BUSY and OPEN.
     */
    protected void removeBook(String bookName)
    {
        SQLiteDatabase db = schema.getDatabase();
        SelroVexModule.deleteBook(db, bookName);
    }

    @Override
    public void onStateChange(SQLiteDatabase database)
    {
        super.onStateChange(database);
        // The bundled book is reimported on every state change. Its old rows are deleted first, so
        // this does not duplicate it.
        loadDefaultBook();

        // The cast assumes a SongModule is registered. If getComponent returns null, the following
        // call throws NullPointerException.
        SongModule songModule = (SongModule) getManager().getComponent("SongModule");
        songModule.setFavorite("songs", 3L, true);
        songModule.setFavorite("songs", 4L, true);
        songModule.setFavorite("songs", 9L, true);
    }

    /**
     * Returns the first matching row as a Book, or null when there is none. The cursor is closed
     * on both paths.
     */
    public Book getBookById(String bookId)
    {
        SQLiteDatabase database = getSchema().getDatabase();
        Book book = null;
        Cursor cursor = database.query("books", BOOK_COLUMNS,
                "bookId=?",
                new String[]{bookId}, null, null, null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            book = Book.fromCursor(context, cursor);
            cursor.close();
        }
        else
        {
            cursor.close();
        }
        return book;
    }

    public void uninstallBook(final String bookId)
    {
        DatabaseManager<SQLiteDatabase> man = getManager();
        // An AsyncDbController runs the removal through its execute method. Any other manager runs
        // it on the calling thread. The same BUSY, remove, OPEN sequence is used in both cases.
        if (man instanceof AsyncDbController)
        {
            ((AsyncDbController) man).execute(new Runnable()
            {
                @Override
                public void run()
                {
                    getManager().setState(Database.State.BUSY, "uninstalling book:" + bookId, true);
                    removeBook(bookId);


                    getManager().setState(Database.State.OPEN, null, true);
                }
            });
        }
        else
        {
            getManager().setState(Database.State.BUSY, "uninstalling book:" + bookId, true);
            removeBook(bookId);

            getManager().setState(Database.State.OPEN, null, true);
        }
    }

    @Override
    public void onOpenRequested()
    {
        super.onOpenRequested();
    }

    /**
     * Imports the CSV bundled in the assets as book vat01 with locked set, then makes vat01 the
     * selected bookId preference. commit writes the preference synchronously. If the asset can't
     * be opened, the error is printed and the preference stays unchanged.
     */
    public void loadDefaultBook()
    {
        try
        {
            AssetManager assets = context.getResources().getAssets();
            InputStream stream = assets.open("vat01.csv");
            importStream(stream, "vat01", true);
            stream.close();
            Log.w("Imakonyv", "Resetting default book");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("bookId", "vat01").commit();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
