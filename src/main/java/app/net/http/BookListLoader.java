/*
 * Turns a result file that holds JSON into a list of Book objects. It reads the file, deletes it,
 * and builds one Book with Book.fromJson for each element of the object's books array.
 */
package app.net.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dormedex.common.loader.FileContentLoader;
import com.dormedex.common.loader.HttpFileUtils;
import com.dormedex.imakonyv.ui.books.Book;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListLoader extends FileContentLoader<List<Book>>
{

	public BookListLoader(Context context, Handler handler,
			ConnectionTask connectionTask, String scratchFolder)
	{
		super(context, handler, connectionTask, scratchFolder);
	}

	@Override
	public List<Book> parse(File resultFile,
			Map<String, List<String>> headerFields)
	{
		ArrayList<Book> books = new ArrayList<Book>(10);

		// A null file yields null. A read or JSON error is only printed, and the books added so
		// far are returned: an empty list if the top-level object failed, a partial list if a
		// later element failed.
		if (resultFile == null)
		{
			return null;
		}

		try
		{
			JSONObject selectedObject = new JSONObject(
					HttpFileUtils.readFile(resultFile));

			// The file is deleted once its text is parsed into an object, even if reading the
			// books array then fails.
			resultFile.delete();
			JSONArray jsonBooks = new JSONArray(selectedObject.getString("books"));
			Log.i("AsyncBookLoader", "Number of books found on server: "
					+ jsonBooks.length());
			for (int i = 0; i < jsonBooks.length(); i++)
			{
				JSONObject bookObj = jsonBooks.getJSONObject(i);
				Book book = Book.fromJson(this.getContext(), bookObj);
				books.add(book);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}

		return books;
	}

}
