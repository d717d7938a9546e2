/*
 * Shows songs as swipeable lyrics pages and keeps the surrounding chrome in step with the page on
 * screen. onCreateView parses the arguments into a DetailArgs and builds the pager adapter, and
 * onActivityCreated starts the search that fills it. Each page selection sets the title, subtitle,
 * tags and favourite icon from that page's cursor row and restarts loader 1. Loader 1's result,
 * the other songs of the row's group, is listed by SimilarDialog through getCursor. Font sizes
 * from the visible page's zoom are pushed to every page and saved on pause.
 */
package com.dormedex.imakonyv.ui.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ZoomingPagerTabStrip;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.selrovex.CursorFormatter;
import app.selrovex.SelroVexHelper;
import app.selrovex.SongModule;

import com.dormedex.common.ZoomTextView;
import com.dormedex.common.pager.SearchCursorController;
import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.search.SearchResultViewBinder;

/**
 * Fragment displaying the lyrics of songs in a pager.
 */
public class DetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ViewPager.OnPageChangeListener, ZoomTextView.TextSizeListener {

	public static DetailFragment newInstance(DetailArgs args) {
		DetailFragment frag = new DetailFragment();
		frag.setArguments(args.toBundle());
		return frag;
	}

	/**
	 * Built in onCreateView, so onActivityCreated and onSaveInstanceState rely on that having run
	 * first.
	 */
	private DetailArgs state;

	private TextView tagsView;
	private ImageButton favButton, relatedButton;
	private ViewPager pager;
	private DetailPagerAdapter pagerAdapter;
	private SongModule songModule;
	
	/**
	 * Pixel size from the last zoom gesture or from preferences; -1 means no size has been stored.
	 */
	private float fontSize;
	
	private Cursor cursor;

	protected Cursor getCursor() {
		return cursor;
	}

	// Fragment Lifecycle

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.detail_pager, container, false);
		// After recreation the saved lastDisplayedId replaces the start value, so the pager
		// reopens on the song last shown rather than on the one first requested.
		state = new DetailArgs(getArguments()).withLastDisplayed(savedInstanceState);

		/* Init song module and cursor*/
		SelroVexHelper helper = SelroVexHelper.getInstance(getActivity());
		songModule = (SongModule)helper.getComponent("SongModule");
		
		final SearchCursorController c = helper.newCursorLoader(getActivity(), 6, state.table, CursorFormatter.SUMMARY_COLUMNS);
		
		pagerAdapter = new DetailPagerAdapter(getActivity()
				.getSupportFragmentManager(), c);
		
		/* Init font size */ 
		fontSize = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getFloat("fontSize", -1);
		// -1 is the default when the key is absent, so until a size is saved the pages keep the
		// size set by their layout.
		if(fontSize != -1) {
			pagerAdapter.setFontSize(fontSize);
		}
		
		/* View setup */

		tagsView = (TextView) v.findViewById(R.id.tvTags);
		pager = (ViewPager) v.findViewById(R.id.pager);
		favButton = (ImageButton) v.findViewById(R.id.btnMarkFav);
		relatedButton = (ImageButton) v.findViewById(R.id.btnRelated);
		pager.setAdapter(pagerAdapter);
		// The first page shown gets no page change of its own, so its title, tags and buttons are
		// set once the pager has laid out the new rows.
		pagerAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Posted so the pager has updated its current item before the page is read;
				// isAdded guards against the fragment having been removed in the meantime, and an
				// empty result leaves the chrome untouched.
				pager.post(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && pagerAdapter.getCount() > 0) {
							onPageSelected(pager.getCurrentItem());
						}
					}
				});
			}
		});
		
		final ZoomingPagerTabStrip strip = (ZoomingPagerTabStrip) v.findViewById(R.id.pagertabstrip);
		strip.setDrawFullUnderline(false);
		strip.setTabIndicatorColorResource(R.color.holo_blue_darker);

		/* Button setup */
		favButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				toggleFavorite();
			}
		});
		
		relatedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
						showSimilarDialog();
			}
		});

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null bookId adds no extra filter; a value such as 7 restricts the search with the
		// condition bookId = '7'.
		pagerAdapter.search(state.searchColName, state.searchColValue, state.orderColName, state.colNotNull, 
			           state.bookId != null ? "bookId = '" + state.bookId + "' " : null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so page changes only update the chrome while the
		// fragment is in the foreground.
		pager.addOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		// pass
	}

	@SuppressLint("NewApi")
	public void onPageSelected(final int position) {
		final CharSequence title = pagerAdapter.getTitle(position);
		getActivity().setTitle(title);

		// reset loader
		final Cursor c = pagerAdapter.getCursor(position);
		
		// Column 4 becomes the action bar subtitle; an empty value clears the subtitle rather than
		// leaving the previous page's one.
		String origin = c.getString(4);
		if(! origin.equals(""))
			((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(origin);
		else ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
		
		tagsView.setText(c.getString(11));
		// The row's _id, gid and bookId go to loader 1, which onCreateLoader turns into a query
		// for other rows with the same gid; restarting discards the result for the previous page.
		final Bundle bundle = new Bundle();
		bundle.putString("_id", String.valueOf(c.getLong(0)));
		bundle.putString("gid", String.valueOf(c.getLong(1)));
		bundle.putString("bookId", c.getString(14));
		getLoaderManager().restartLoader(1, bundle,this);
		
		// A value above zero in column 13 marks the row as a favourite.
		updateFavIcon(c.getLong(13) > 0);
		
		// The zoom listener is attached only on the visible page, so pinching there reaches
		// onTextSizeChanged.
		final Object o = pagerAdapter.getKeyForPosition(position);

		final View v = ((Fragment) o).getView();
		final ZoomTextView t = (ZoomTextView) v.findViewById(R.id.tvLyrics);
		if (t != null) {
			t.setTextSizeListener(this);
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		// pass
	}

	@Override
	public void onPause() {
		pager.removeOnPageChangeListener(this);
		// commit writes synchronously, so the size is stored before the fragment may be destroyed.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit().putFloat("fontSize", fontSize).commit();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		state.writeToBundle(outState);
		// Read back by DetailArgs.withLastDisplayed when the view is recreated.
		outState.putLong("lastDisplayedId", DetailPagerAdapter.getLastDisplayedId());
		super.onSaveInstanceState(outState);
	}

	// Internal Helpers

	protected void showHelpDialog() {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag("help");
		if (prev != null) {
			ft.remove(prev);
		}

		final DialogFragment newFragment = new HelpDialog();
		newFragment.show(ft, "help");
	}
	
	protected void showSimilarDialog() {
		SimilarDialog dialog = SimilarDialog.newInstance(1);
		// SimilarDialog casts its target to DetailFragment to get the related-songs cursor, so the
		// target must be set before the dialog is shown.
		dialog.setTargetFragment(this, 0);
		dialog.show(getActivity().getSupportFragmentManager(), "myDialogTAG");
	}

	private void updateFavIcon(boolean value) {
		if(favButton == null) return;
		final int icon;
		if (value) {
			icon = R.drawable.ic_action_remove_star_dark;
		} else {
			icon = R.drawable.ic_action_add_star_dark;
		}
		favButton.setImageResource(icon);
	}
		
		protected void toggleFavorite() {
			Cursor c = pagerAdapter.getCurrentCursor();
			// Column 12 is the id passed to setFavorite, and column 13 holds the current flag,
			// which is inverted: a stored 1 writes false and shows the add-star icon.
			final long id = c.getLong(12);
			final boolean value = c.getLong(13) > 0;
			songModule.setFavorite("songs", id, ! value);

			updateFavIcon(!value);
			// Setting the adapter again makes the pager rebuild its pages from the refreshed data,
			// so the change shows at once.
			pagerAdapter.refresh();
			pager.setAdapter(pagerAdapter);
		}
		
		@Override
		public void onTextSizeChanged(float fontSize) {
			// Kept here for saving in onPause; the adapter applies it to every live page and to
			// pages created later.
			this.fontSize = fontSize;
			pagerAdapter.setFontSize(fontSize);
		}


	// Dialogs
	/**
	 * Help dialog.
	 */
	public static class HelpDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.help).setIcon(R.drawable.ic_action_help);
			builder.setView(getActivity().getLayoutInflater().inflate(R.layout.detail_help_content, null));
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.mnuHelp: 
			showHelpDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu is never invoked and the help item does not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.detail_menu, menu);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Loader 1 finds the other songs of the same group, loader 2 the songs of a book.
		String[] params = null;
		String where = null;
	 
	    // Loader 1 needs gid and _id in args and loader 2 needs bookId; any other id runs the
	    // query with no selection.
	    switch(id) {
	     case 1:
	   	    params = new String[]{
	   	    		String.valueOf(args.getString("gid")),
	   	    		String.valueOf(args.getString("_id"))
	   	    };
	        where = "((gid= ?) AND (_id != ?))";
	    	break;
	    case 2:
	    	where = "(" + "bookId" + "= ?)";
	   	    params = new String[]{
	   	    	    args.getString("bookId")
	   	    };
	    default: break;
	    }
	    return songModule.querySongs(getActivity(), SearchResultViewBinder.projection, where, params, "bookId ASC, num_id ASC, subId1 COLLATE LOCALIZED ASC", null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	    switch (loader.getId()) {
	    case 1:
			cursor = data;
			// The related button is visible only when loader 1 found at least one other song.
			boolean value = cursor != null && cursor.getCount() > 0;
			relatedButton.setVisibility(!value ? View.INVISIBLE : View.VISIBLE);
	    }
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is released and the button hidden, so nothing keeps using data the loader is
		// discarding.
		if(loader.getId() == 1) {
			relatedButton.setVisibility(View.INVISIBLE);
			cursor = null;
		}
	}
}
