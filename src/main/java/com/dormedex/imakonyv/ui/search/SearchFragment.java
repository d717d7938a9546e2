/*
 * Lists the songs of the selected book in one of two views: a flat result list when text is typed
 * or favourites are on, and otherwise expandable tag groups whose children load per group. Text in
 * numberInput becomes searchState.filter, and reloadResults restarts loader 0 (search) or loader 1
 * (tags); loader 2 fetches the book row that titles the activity. Loaders need songModule and
 * loaderFactory, which onResume builds once the database is open; earlier reload requests only set
 * pendingReload and run at that point. A chosen row opens in a DetailActivity or, in dual-pane
 * layouts, replaces the detail fragment.
 */
package com.dormedex.imakonyv.ui.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.BillingException;
import app.billing.BillingResponse;
import app.billing.Inventory;
import app.billing.LicenceChecker;
import app.remote.CacheExpiry;
import app.selrovex.BookDatabase;
import app.selrovex.SelroVexHelper;
import app.selrovex.SongModule;

import com.dormedex.common.db.DatabaseManager;
import com.dormedex.common.cursor.CursorTreeAdapter;
import com.dormedex.common.cursor.SqlCursorLoader;
import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.books.BookList;
import com.dormedex.imakonyv.ui.detail.DetailActivity;
import com.dormedex.imakonyv.ui.detail.DetailArgs;
import com.dormedex.imakonyv.ui.detail.DetailFragment;
import com.dormedex.imakonyv.ui.detail.DetailPagerAdapter;

/**
 * The Class SearchFragment.
 */
public class SearchFragment extends ListFragment implements
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {


	/** The song module. */
	private SongModule songModule;
	
	/** The adapter. */
	private SimpleCursorAdapter cursorAdapter;

	/** The group adapter. */
	private CursorTreeAdapter groupAdapter;

	/** The loader factory. */
	private SearchLoaderFactory loaderFactory;

	/** The expandable list. */
	private ExpandableListView expandableList;

	/** The list view. */
	private ListView listView;

	/** The number input. */
	private EditText numberInput;

	/** The clear button. */
	MultiButton clearButton;

	/** The filter text. */
	protected String filterText = "";

	/** The favorite item. */
	private MenuItem favoriteItem;


	/**
	 * Holds the query parameters: book, filter, favourites, sort and open group. It is created in
	 * onCreate from the saved bundle and read by all three loaders.
	 */
	private SearchState searchState;	

	/**
	 * Switches numberInput between numeric and text entry; onClearClicked toggles it and reassigns
	 * it to the field.
	 */
	InputModeKeyListener keyListener;

	/** Whether the detail pane is shown beside the list. */
	private boolean isDualPane;

	/** The pending reload. */
	private boolean pendingReload = false;

	/**
	 * Update favorite state.
	 * 
	 * @param newState
	 *            the new state
	 */
	private void updateFavoriteState(int newState) {
		// The menu may not be inflated yet, and without it there is no favourites item to update.
		if (favoriteItem == null) {
			return;
		}

		// -1 means toggle: a checked item goes to 0 and an unchecked one goes to 1.
		if (newState == -1) {
			newState = favoriteItem.isChecked() ? 0 : 1;
		}

		if (newState == 1) {
			if (expandableList.getVisibility() == View.VISIBLE) {
				// Remembers the expanded tag group before the flat list replaces the tree, so
				// onLoadFinished can expand it again later.
				searchState.lastOpenGroup = groupAdapter.getExpandedPosition();
			}
			favoriteItem.setIcon(R.drawable.ic_action_star_checked);
			favoriteItem.setChecked(true);
			searchState.favsOnly = favoriteItem.isChecked();
			// favsOnly is set before this setText, so the text watcher keeps filterText and the
			// reload it fires uses the search loader with the favourite clause.
			numberInput.setText("");
		} else if (newState == 0) {
			favoriteItem.setIcon(R.drawable.ic_action_add_star_dark);
			favoriteItem.setChecked(false);
			searchState.favsOnly = favoriteItem.isChecked();
			// Restores the text typed before favourites were turned on; the text watcher then
			// reloads the results.
			numberInput.setText(filterText);
		}
		numberInput.selectAll();

	}

	/**
	 * Open row.
	 * 
	 * @param context
	 *            the context
	 * @param rowId
	 *            the row id
	 * @param table
	 *            the table
	 */
	public static void openRow(FragmentActivity context, long rowId,
			String table) {

		// The layout is treated as dual pane when the activity holds the search fragment
		// container.
		boolean isDualPane = context.getSupportFragmentManager()
				.findFragmentById(R.id.searchfr) != null;

		openRowInPane(context, rowId, table, isDualPane);
	}

	/**
	 * Open row in pane.
	 * 
	 * @param context
	 *            the context
	 * @param rowId
	 *            the row id
	 * @param table
	 *            the table
	 * @param isDualPane
	 *            the is dual pane
	 */
	public static void openRowInPane(FragmentActivity context, long rowId,
			String table, boolean isDualPane) {

		// In single pane the row opens in DetailActivity; CLEAR_TOP brings an existing instance
		// forward instead of stacking another one.
		if (!isDualPane) {
			Intent intent = new Intent(context, DetailActivity.class);
			intent.putExtra("table", table);
			intent.putExtra("rowId", rowId);
			intent.putExtra("colNotNull", BaseColumns._ID);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			DetailArgs args = new DetailArgs(table, rowId, BaseColumns._ID,
					String.valueOf(rowId), BaseColumns._ID, BaseColumns._ID,
					null);
			DetailFragment details = DetailFragment.newInstance(args);

			FragmentTransaction ft = context.getSupportFragmentManager()
					.beginTransaction();

			// Replaces whatever is in the detail pane, so only one detail fragment is shown.
			ft.replace(R.id.lyricsfr, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}

	}

	/**
	 * Sets up the views.
	 * 
	 * @param searchView
	 *            the inflated search layout
	 */
	private void setupViews(View searchView) {

		// Get the edit text

		numberInput = (EditText) searchView.findViewById(R.id.etNumberSearch);
		numberInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only selects the text; consuming the key-down keeps it from being handled
				// any further.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					numberInput.selectAll();
					return true;
				}
				return false;
			}
		});

		numberInput.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// While favourites are shown, text changes, such as the clearing in
				// updateFavoriteState, must not erase the remembered filter.
				if (!searchState.favsOnly) {
					filterText = s.toString();
				}
				// Typing anything leaves favourites mode and resets the star icon.
				if ((s.length() > 0) && (favoriteItem != null)) {
					searchState.favsOnly = false;
					favoriteItem.setIcon(R.drawable.ic_action_add_star_dark);
					favoriteItem.setChecked(searchState.favsOnly);

				}
				// Every edit reloads, including text set from code.
				reloadResults();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text switches the button to state 3 (clear). Emptying the field cycles back
				// to the saved mode: in numeric mode 1, typing "12" saves 1, and deleting both
				// digits returns to 1. Deleting to "1" just sets 3 again, which is a no-op.
				if (s.length() != 0) {
					clearButton.setState(3);
				} else if (before != 0) {
					clearButton.cycleState();
				}
			}

		});
		// Input starts in numeric mode, matching the state 1 set on the button below.
		keyListener = new InputModeKeyListener(
				TextKeyListener.Capitalize.NONE, false);
		keyListener.setInputType(InputType.TYPE_CLASS_NUMBER);
		numberInput.setKeyListener(keyListener);
		// Get the clear button
		clearButton = (MultiButton) searchView.findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);
		clearButton.setState(1);
	}

	/**
	 * Check licence.
	 */
	private void checkLicence() {

		// May run from the database-open callback after the fragment is detached.
		if (getActivity() == null) {
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Skips the check unless lastLicenceCheck is older than a day by CacheExpiry; with no
		// stored time, the default 0 is used.
		if (!CacheExpiry.isOlderThanDay(prefs.getLong("lastLicenceCheck", 0))) {
			return;

		}

		final LicenceChecker licenceChecker = new LicenceChecker(getActivity());

		licenceChecker.startCheck(new LicenceChecker.LicenceCallback() {

			@Override
			public void onResponse(final BillingResponse response) {
				if (response.isError()) {
					return;
				}
				Inventory invemtory = null;
				try {
					invemtory = licenceChecker.queryInventory(false, null);
					SharedPreferences.Editor ed = prefs.edit();
					// If the current book is not purchased, the code falls back to the "vat01"
					// book, saves it, and reloads the title and results.
					if (!invemtory.hasPurchase(searchState.selrovexId)) {
	
						searchState.selrovexId = "vat01";
						ed.putString("bookId", searchState.selrovexId);
						restartBookLoader();
						reloadResults();
					}
					// The time is stored only after a successful inventory query, so an error
					// response or a BillingException makes the next resume check again.
					ed.putLong("lastLicenceCheck", System.currentTimeMillis());
					ed.commit();
				} catch (BillingException e1) {
					// the previous licence state is kept
				}
				licenceChecker.close();
			}
			

		});

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader ids: 0 is the filtered song search, 1 the tag groups, and 2 the description row
		// of the book selrovexId.
		switch (id) {
		case 0:
			return loaderFactory.createSearchLoader(searchState, getActivity());

		case 1:
			return loaderFactory.createBookLoader(searchState, getActivity());

		case 2:
			SelroVexHelper dbm = SelroVexHelper.getInstance(getActivity());
			return dbm.queryData(getActivity(), "books", BookDatabase.BOOK_DESCRIPTION_COLUMNS, "bookId=?",
					new String[] { searchState.selrovexId }, null, null);
		default:
			return null;

		}

	}

	/**
	 * Open selected row.
	 * 
	 * @param rowId
	 *            the row id
	 */
	void openSelectedRow(long rowId) {
		openRowInPane(getActivity(), rowId, "v_songs", isDualPane);

	}

	/**
	 * Reload results.
	 */
	protected void reloadResults() {
		
		// Before onResume's database callback, songModule is null, so the request is only
		// recorded.
		if (songModule == null)
			pendingReload = true;
		else {
			// The filter is refreshed from the field just before it is bundled, so it matches what
			// is on screen.
			searchState.filter = numberInput.getText().toString();
			Bundle params = searchState.toBundle();

			// A checked favourites item or any text chooses the flat search; for example, an empty
			// filter with favourites off restarts loader 1, the tag groups.
			if ((favoriteItem != null && favoriteItem.isChecked())
					|| (searchState.filter.length() > 0))
				getLoaderManager().restartLoader(0, params, this);
			else
				getLoaderManager().restartLoader(1, params, this);

		}
	}

	/**
	 * Open book list.
	 */
	protected void openBookList() {

		Intent intent = new Intent(getActivity(), BookList.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Restart book loader.
	 */
	protected void restartBookLoader() {

		getLoaderManager().restartLoader(2, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FrameLayout frame = (FrameLayout) getActivity().findViewById(
				R.id.lyricsfr);
		// The layout is dual pane only if the detail frame exists and is visible.
		isDualPane = (frame != null) && (frame.getVisibility() == View.VISIBLE);

		DetailFragment f = (DetailFragment) getFragmentManager()
				.findFragmentById(R.id.lyricsfr);
		if (f != null) {
			// The detail fragment's menu items show only when it sits beside the list.
			f.setMenuVisibility(isDualPane);
		}

		SearchResultViewBinder binder = new SearchResultViewBinder();

		// Setup simple cursor adapter
		cursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.songlistdetail, null, SearchResultViewBinder.fromColumns,
				SearchResultViewBinder.toViewIds, 0);
		cursorAdapter.setViewBinder(binder);

		// Setup cursor tree adapter
		groupAdapter = new CursorTreeAdapter(getActivity(), getLoaderManager(),
				R.layout.groupitem, R.layout.songlistdetail,
				SearchResultViewBinder.columnIndexes, SearchResultViewBinder.toViewIds) {

			@Override
			public SqlCursorLoader createLoader(int id, Bundle args) {

				// Each group's children are the songs whose tags contain the group's tag (LIKE
				// %tag%). They are sorted the same way as the search loader, reading sortMode when
				// the loader is created.
				String[] selectionArgs = new String[] { "%"
						+ args.getString("tag") + "%" };

				String sortOrder = (searchState.sortMode == R.id.action_sort_title) ? "title ASC"
						: "num_id ASC, subId1 COLLATE LOCALIZED ASC";
				return songModule.querySongs(getActivity(),
						SearchResultViewBinder.projection, "tags LIKE ?", selectionArgs, sortOrder, null);
			}

			@Override
			public void onGroupCursorLoaded(int count) {
				// NO NEED TO DO ANYTHING HERE

			}

		};

		groupAdapter.setGroupViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				// The group label comes from cursor column 1. Returning true for every column
				// means the adapter never binds any column by default.
				String label = cursor.getString(1);

				if (columnIndex == 1) {
					((TextView) view).setText(label);
				}
				return true;
			}

		});
		groupAdapter.setChildViewBinder(binder);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// A restored book id is kept; otherwise the preference is used, with "vat01" as the
		// default. An intent extra then overrides both.
		if (searchState.selrovexId == null) {
		searchState.selrovexId = prefs.getString("bookId", "vat01");
		}
		Bundle extras = getActivity().getIntent().getExtras();
		if ((extras != null) && (extras.getString("bookId") != null))
			searchState.selrovexId = extras.getString("bookId");
		// The first load waits for onResume's database callback.
		pendingReload = true;
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		expandableList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		if (isDualPane) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			expandableList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// In dual pane, the last detail row is reopened when its id is non-negative.
			long rowId = DetailPagerAdapter.getLastDisplayedId();
			if (rowId >= 0)
				openSelectedRow(rowId);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;
		// A cancelled result with the requery flag resets the text and open group, then reloads
		// the title and results for the current book.
		if ((resultCode == Activity.RESULT_CANCELED )
				&& (data.getBooleanExtra("requery", false))) {
			numberInput.setText("");
			searchState.lastOpenGroup = -1;
            restartBookLoader();
            reloadResults();
            return;
		}
		else
		if (!data.hasExtra("bookId")) {
			return;
		}
		// Only a different book id resets the view; returning the same book leaves the text and
		// open group as they are.
		if (!data.getExtras().getString("bookId").contentEquals(searchState.selrovexId)) {
			searchState.selrovexId = data.getExtras().getString("bookId");
			numberInput.setText("");
			searchState.lastOpenGroup = -1;
			restartBookLoader();
			reloadResults();
		}
		
	}

	public void onClick(View view) {

		if (view.getId() == R.id.btnClear) {
			onClearClicked((MultiButton) view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle yields a fresh state; otherwise the saved parameters are restored.
		searchState = new SearchState(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View searchView = inflater.inflate(R.layout.search_fragment, container, false);
		listView = (ListView) searchView.findViewById(android.R.id.list);
		expandableList = (ExpandableListView) searchView
				.findViewById(R.id.expandablelist);
		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView l, View v,
							int group, int child, long rowId) {

						// The child's row id is the song row id, opened in v_songs.
						openSelectedRow(rowId);
						return true;
					}
				});
		setupViews(searchView);
		// Needed so onCreateOptionsMenu runs and sets favoriteItem.
		setHasOptionsMenu(true);
		return searchView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		openSelectedRow(id);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Hides the view whose cursor is released; losing the book row restores the app name as
		// title.
		switch (loader.getId()) {
		case 0:
			cursorAdapter.swapCursor(null);
			listView.setVisibility(View.GONE);
			break;

		case 1:
			groupAdapter.setGroupCursor(null);
			expandableList.setVisibility(View.GONE);
			break;
		case 2: getActivity().setTitle(R.string.app_name);
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// With an empty filter, any empty result sends the user to the book list. This includes an
		// empty favourites list and a missing book row.
		if (searchState.filter.isEmpty() && (data.getCount() == 0)) {
			openBookList();
			return;
		}

		switch (loader.getId()) {
		case 0:
			cursorAdapter.swapCursor(data);
			listView.setAdapter(cursorAdapter);
			listView.setVisibility(View.VISIBLE);
			expandableList.setVisibility(View.GONE);
			// In single pane the keyboard is forced always visible; in dual pane it is only
			// requested.
			if (!isDualPane) {
				getActivity().getWindow().setSoftInputMode(
						  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
						  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						);
			}
			else
				getActivity().getWindow().setSoftInputMode(
						  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
						  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						);
			break;

		case 1:
			groupAdapter.setGroupCursor(data);
			expandableList.setAdapter(groupAdapter);
			listView.setVisibility(View.GONE);
			expandableList.setVisibility(View.VISIBLE);
			// Expands the group recorded by updateFavoriteState or by saved state.
			if (searchState.lastOpenGroup != -1) {
				expandableList.expandGroup(searchState.lastOpenGroup);
			}
			getActivity().getWindow().setSoftInputMode(
					  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
					  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					);
			break;
		
		case 2: 
			// Column 2 of the single matching book row becomes the activity title.
			if ((data != null) && (data.getCount() == 1)) {
				data.moveToFirst();
				getActivity().setTitle(data.getString(2));
			}
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	public void onSortSelected(MenuItem menuItem) {

		// sortMode stores the chosen menu item id. onPrepareOptionsMenu copies that item's icon,
		// and sort order checks whether it equals action_sort_title.
		searchState.sortMode = menuItem.getItemId();
		((AppCompatActivity)getActivity()).invalidateOptionsMenu();
		// The flat list reloads with the new order; the tree refreshes its expanded groups, whose
		// child loaders read sortMode.
		if (listView.getVisibility() == View.VISIBLE) {
			reloadResults();
		} else {
			groupAdapter.restoreExpandedGroups();

		}

	}

	/**
	 * On clear clicked.
	 * 
	 * @param button
	 *            the button
	 */
	protected void onClearClicked(MultiButton button) {
		int state = button.getState();
		// State 1 (numeric) moves to 0 and state 0 moves to 1, each toggling the key listener.
		// State 3 clears the text, which also makes onTextChanged cycle back to the saved mode.
		switch (state) {

		case 1:
			button.cycleState();
			keyListener.toggleInputType();
			numberInput.setKeyListener(keyListener);
			break;

		case 0:
			button.cycleState();
			keyListener.toggleInputType();
			numberInput.setKeyListener(keyListener);
			numberInput.setHint(R.string.searchhint_num);
			break;
		case 3:
			filterText = "";

			numberInput.setText("");
			reloadResults();
		}

		// The final hint follows keyListener.isCapsMode(), so it replaces any hint set in the
		// switch above.
		if (keyListener.isCapsMode()) {
			numberInput.setHint(R.string.searchhint_num);
		} else {
			numberInput.setHint(R.string.searchhint_txt);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);

		// Keeps the favourites item for updateFavoriteState and the text watcher.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem.getItemId() == R.id.mnuFav)
				favoriteItem = menuItem;

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Both the books item and the up button open the book list.
		case R.id.mnuBooks:
		case android.R.id.home:
			openBookList();
			break;

		case R.id.mnuFav:
			updateFavoriteState(-1);
			return true;

		case R.id.action_sort:
			// The sort parent item is left to the default handling, which opens its submenu.
			return super.onOptionsItemSelected(item);

		case R.id.action_sort_num:
		case R.id.action_sort_title:
			onSortSelected(item);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A deferred reload is dropped on pause; onActivityCreated sets it again on recreation.
		pendingReload = false;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The sort button shows the icon of the chosen sort item.
		if (searchState.sortMode != -1) {
			MenuItem item = menu.findItem(searchState.sortMode);
			Drawable icon = item.getIcon();
			MenuItem sortItem = menu.findItem(R.id.action_sort);
			sortItem.setIcon(icon);
		}

		// After a restore, the favourites mode is reapplied to the menu item; the setText inside
		// it also reloads the results.
		if (!searchState.isFresh()) {
			updateFavoriteState(searchState.favsOnly ? 1 : 0);
		}
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The module and factory are built only once the database is open, since every loader
		// depends on them.
		SelroVexHelper.getInstance(
				getActivity().getApplicationContext()).runWhenOpen(new Runnable() {

			@Override
			public void run() {
				DatabaseManager dm = SelroVexHelper.getInstance(getActivity());
				songModule = (SongModule) dm.getComponent("SongModule");
				
				checkLicence();
				loaderFactory = new SearchLoaderFactory(songModule);
				// Replays the deferred reload, fetching the book title as well.
				if (pendingReload) {
					restartBookLoader();
					reloadResults();
 
				}
			}
		});
		numberInput.selectAll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedRowId", DetailPagerAdapter.getLastDisplayedId());
		// Records the expanded group only while the tree is shown, and -1 otherwise.
		searchState.lastOpenGroup = (expandableList.getVisibility() == View.VISIBLE) ? groupAdapter.getExpandedPosition() : -1;
		searchState.writeTo(outState);
	}

}
