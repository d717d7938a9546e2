/*
 * Lists the songs related to the current detail page in a dialog and opens one when it is tapped.
 * It runs no query itself: onCreate takes the cursor that loader 1 delivered to the target
 * DetailFragment, and onDetach releases it from the adapter.
 */
package com.dormedex.imakonyv.ui.detail;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.search.SearchFragment;
import com.dormedex.imakonyv.ui.search.SearchResultViewBinder;

	public class SimilarDialog extends DialogFragment {
		SimpleCursorAdapter adapter;
		Cursor cursor;
		int num;
		static public SimilarDialog newInstance(int num) {
			SimilarDialog f = new SimilarDialog();
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}
		
		private void openSong(long songId) {
			SearchFragment.openRow(getActivity(), songId, "v_songs");
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			num = getArguments().getInt("num");
			// The target must be a DetailFragment set before the dialog is shown; a null cursor
			// just gives an empty list.
			cursor = ((DetailFragment)getTargetFragment()).getCursor();
			int style = DialogFragment.STYLE_NORMAL, theme = 0;
			// Only num chooses the style and theme; with newInstance(1), (1-1)%6 is 0, no case
			// matches, and the dialog keeps STYLE_NORMAL with theme 0.
			switch ((num-1)%6) {
			case 1: style = DialogFragment.STYLE_NO_TITLE; break;
			case 2: style = DialogFragment.STYLE_NO_FRAME; break;
			case 3: style = DialogFragment.STYLE_NO_INPUT; break;
			case 4: theme = android.R.style.Theme_Holo; break;
			case 5: theme = android.R.style.Theme_Holo_Light_Dialog; break;
			case 6: style = DialogFragment.STYLE_NO_TITLE; theme = android.R.style.Theme_Holo_Light; break;
			case 7: theme = android.R.style.Theme_Holo_Light_Panel; break;
			case 8: theme = android.R.style.Theme_Holo_Light; break;
			}
			setStyle(style, theme);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView r = new ListView(inflater.getContext());
			// Each row binds the columns in SearchResultViewBinder.fromColumns to the number,
			// origin and title views; the cursor needs an _id column because SimpleCursorAdapter
			// reports it as the item id.
			adapter = new SimpleCursorAdapter(getActivity(), R.layout.songlistdetail, null, SearchResultViewBinder.fromColumns,  
					new int[] { R.id.tvNum, R.id.tvOrigin, R.id.tvTitle}, 0); 
			adapter.setViewBinder(new SearchResultViewBinder());
			r.setAdapter(adapter);
			r.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					// The id is the row's _id, opened as a row of "v_songs".
					openSong(id);
				}			
			});
			adapter.swapCursor(cursor);
		    getDialog().setTitle(R.string.similar);
			return r;
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// swapCursor does not close the old cursor, which stays owned by the loader; dropping
			// it here leaves no reference to it once the dialog is detached.
			adapter.swapCursor(null);
			cursor = null;
		}
	}
