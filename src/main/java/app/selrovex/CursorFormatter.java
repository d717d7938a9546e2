/*
 * Static helpers that format rows of a cursor shaped like SUMMARY_COLUMNS. Column positions are
 * fixed: num_id is 2, subId1 is 3, title is 7 and text is 8. A cursor whose column count differs
 * gets a placeholder message instead. Every builder-based method shares one static StringBuilder
 * and returns its toString copy.
 */
package app.selrovex;

import android.database.Cursor;

public class CursorFormatter
{

	/**
	 * The fixed column indices in this class depend on this order.
	 */
	public static final String[] SUMMARY_COLUMNS = new String[] {
            "_id",
			"gid",
            "num_id",
			"subId1",
			"subOrigin1",
			"locid",
			"region",
			"title",
			"text",
			"score",
			"mid",
			"tags",
            "song_id",
            "favorite",
    "bookId"
	};


	/**
	 * Each method resets this buffer before use, so calls from more than one thread at a time
	 * would mix their output.
	 */
	private static StringBuilder sharedBuilder = new StringBuilder(100);

	public static String formatSummary(Cursor cursor)
	{
		String val = "Incorrect column count in cursor";
		if (cursor.getColumnCount() == SUMMARY_COLUMNS.length)
		{
			int num_idCol = 2;
			int subIdCol = 3;
			return joinColumns(cursor, num_idCol, subIdCol);
		}
		return val;
	}

	/**
	 * Example: num_id 12 and subId1 b give 12b. When getInt gives 0 or less, the column's string
	 * form is used instead. A null subId1 adds nothing.
	 */
	public static String joinColumns(Cursor cursor, int num_idCol, int subIdCol)
	{
		sharedBuilder.setLength(0);
		int num_id = cursor.getInt(num_idCol);
		if (num_id > 0)
		{
			sharedBuilder.append(cursor.getInt(num_idCol));
		}
		else
		{
			sharedBuilder.append(cursor.getString(num_idCol));
		}
		String subId = cursor.getString(subIdCol);
		if (subId != null)
		{
			sharedBuilder.append(subId);
		}

		return sharedBuilder.toString();
	}

	public static String getTextColumn(Cursor cursor)
	{
		String val = "Incorrect column count in cursor";
		if (cursor.getColumnCount() == SUMMARY_COLUMNS.length)
		{
			int textCol = 8;
			val = cursor.getString(textCol);
		}
		return val;
	}

	public static String getTitleColumn(Cursor cursor)
	{
		String val = "Incorrect column count in cursor";
		if (cursor.getColumnCount() == SUMMARY_COLUMNS.length)
		{
			int titleCol = 7;
			val = cursor.getString(titleCol);
		}
		return val;
	}

	/**
	 * An empty col1 (the importer stores missing fields as "") falls back to col2 as a null one
	 * does. Returns "" when both columns are null or empty.
	 */
	public static String coalesceColumns(Cursor cursor, int col1, int col2)
	{
		sharedBuilder.setLength(0);
		String val = cursor.getString(col1);
		if (val == null || val.isEmpty())
		{
			val = cursor.getString(col2);
			if (val != null)
			{
				sharedBuilder.append(val);
			}
		}
		else
		{
			sharedBuilder.append(val);
		}

		return sharedBuilder.toString();
	}

	/**
	 * formatSummary must finish before the shared builder is reset here, because it uses the same
	 * buffer. A row with num code 12b and title Psalm gives 12b - Psalm. An empty code gives the
	 * title alone. A cursor of the wrong width prefixes the placeholder.
	 */
	public static String formatFullTitle(Cursor cursor)
	{
		String numCode = formatSummary(cursor);
		sharedBuilder.setLength(0);
		if (numCode != null && numCode.length() > 0)
		{
			sharedBuilder.append(numCode).append(" - ");
		}
		sharedBuilder.append(getTitleColumn(cursor));
		return sharedBuilder.toString();
	}

}
