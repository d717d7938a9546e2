package com.dormedex.imakonyv.ui.search;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.content.Loader;

import app.selrovex.SongModule;

import com.dormedex.imakonyv.R;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * 
 * A loader factory to build loaders based on the search state 
 *
 */
public class SearchLoaderFactory {

	SongModule songModule;

	public SearchLoaderFactory(SongModule songModule) {
		super();
		this.songModule = songModule;
	}

	/**
	 * NFD splits an accented letter into a base letter plus a combining mark, and dropping
	 * non-ASCII removes the mark, so "é" becomes "e". Other non-ASCII characters are dropped
	 * outright.
	 */
	private String stripAccents(String string) {
		return Normalizer.normalize(string,
				Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
	}

	/**
	 * Converts a list of strings to an array of strings
	 * @param clauses A list of SQL string clauses. In essence, the column names and the comparison operators are a part of what we want to fill the argument array with
	 * @param values  A list of values to use in those clauses 
	 * @return the selection arguments
	 */
	private String[] toArray(ArrayList<String> clauses,
			ArrayList<String> values) {

		// Sized by values but filled up to the clause count. Each add method appends exactly one
		// clause and one value, so both lists stay the same length.
		String[] selectionArgs = new String[values.size()];

		if (clauses.size() > 0) {
			selectionArgs[0] = values.get(0);
			for (int i = 1; i < clauses.size(); i++)
				selectionArgs[i] = values.get(i);

		}

		return selectionArgs;
	}
	
	/**
	 * Build an SQL WHERE Clause to  be used with the where argument from
	 * a list of partial SQl clauses
	 * @param clauses A list of SQL string clauses. In essence, the column names and the comparison operators are a part of what we want to fill the argument array with
	 * @param values  A list of values to use in those clauses 
	 * @return the clauses joined with AND
	 */
	private String joinClauses(ArrayList<String> clauses,
			ArrayList<String> values) {
		// Example: ["(bookId = ?)", "(favorite = ?)"] gives "(bookId = ?) AND (favorite = ?)". No
		// clauses gives "".
		StringBuffer sb = new StringBuffer(500);
		if (clauses.size() > 0) {
			sb.append(clauses.get(0));
			for (int i = 1; i < clauses.size(); i++)
				sb.append(" AND ").append(clauses.get(i));
		}
		return sb.toString();
	}

	private void addBookClause(SearchState searchState,
			ArrayList<String> clauses, ArrayList<String> values) {

		if (searchState.selrovexId != null) {
			clauses.add("(bookId = ?)");
			
			values.add(searchState.selrovexId);
		}

	}

	private void addFavoriteClause(SearchState searchState,
			ArrayList<String> clauses, ArrayList<String> values) {

		if (searchState.favsOnly) {
			clauses.add("(favorite = ?)");
			values.add("1");
		}

	}

	private void addFilterClauses(SearchState searchState,
			ArrayList<String> clauses, ArrayList<String> values) {

		addBookClause(searchState, clauses, values);
		addFavoriteClause(searchState, clauses, values);

	}

	/**
	 * Creates the search loader.
	 * 
	 * @param searchState
	 *            the search state
	 * @param activity
	 *            the activity
	 * @return the loader
	 */
	public Loader<Cursor> createSearchLoader(SearchState searchState,
			Activity activity) {
		ArrayList<String> clauses = new ArrayList<String>(5);
		ArrayList<String> values = new ArrayList<String>(5);
		// Clauses and values are appended in pairs in the same order so each ? meets its value.
		// Book "vat01" with favorites on and filter "12" binds ["vat01", "1", "12"].
		addFilterClauses(searchState, clauses, values);

		addNumberOrTextClause(searchState, clauses, values);
		String selection = joinClauses(clauses, values);
		String[] selectionArgs = toArray(clauses, values);
		boolean sortByTitle = searchState.sortMode == R.id.action_sort_title;

		String sortOrder = sortByTitle ? "title ASC" : "num_id ASC, subId1 COLLATE LOCALIZED ASC";

		return songModule.querySongs(activity,
				SearchResultViewBinder.projection, selection, selectionArgs, sortOrder,
				null);
	}

	void addNumberClause(SearchState searchState, ArrayList<String> clauses,
			ArrayList<String> values) {

		clauses.add("(num_id= ?)");
		values.add(searchState.filter);


	}

	/**
	 * Creates the book loader.
	 * 
	 * @param searchState
	 *            the search state
	 * @param activity
	 *            the activity
	 * @return the loader
	 */
	public Loader<Cursor> createBookLoader(
			SearchState searchState, Activity activity) {
		String[] selectionArgs = null;
		if (searchState.selrovexId != null) {
			selectionArgs = new String[] { searchState.selrovexId } ;
		}
		
		return songModule.queryTags(activity, new String[]{"_id", "tags"}, 
				"bookId=?", selectionArgs, "tags COLLATE LOCALIZED ASC", null);
	}
	

	void addNumberOrTextClause(SearchState searchState, ArrayList<String> clauses,
			ArrayList<String> values) {
		
		if (searchState.filter.length() > 0) {
			try {
				// Only tests the format. The typed string itself is bound, so "0x1F" passes but is
				// compared to num_id as written.
				Integer.decode(searchState.filter);
				addNumberClause(searchState, clauses, values);

			} catch (NumberFormatException exn) {
				addTextClause(searchState, clauses, values);
			}
		}
	}

	void addTextClause(SearchState searchState, ArrayList<String> clauses,
			ArrayList<String> values) {

		// Input that differs from its accent-stripped form only by case searches text_search.
		// Accented input searches text.
		clauses.add(searchState.filter
				.equalsIgnoreCase(stripAccents(searchState.filter)) ? "(text_search LIKE ?)"
				: "(text LIKE ?)");

		// Substring match. A typed % or _ also acts as a LIKE wildcard.
		values.add("%" + searchState.filter + "%");
	}

}
