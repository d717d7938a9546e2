/*
 * Pages fragments over rows fetched by a SearchCursorController, one fragment per position, each
 * built by the subclass's createFragment from the cursor moved to that row. The controller's
 * change notifications reach dataObserver, which calls notifyDataSetChanged, so the pager asks
 * getItemPosition about each live fragment. positionsByItem maps each live fragment to its
 * position, and getItemPosition shifts those entries by the controller's position offset when rows
 * move between its holders. setPrimaryItem reports the shown position back to the controller,
 * which is what makes it load more rows near either end.
 */
package com.dormedex.common.pager;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public abstract class CursorFragmentAdapter extends DynamicFragmentAdapter {
	private SearchCursorController controller;
	/**
	 * Keyed by fragment object: getItem fills it, destroyItem and resetObserver empty it, and
	 * getItemPosition keeps its values in step with shifts.
	 */
	private Hashtable<Object, Integer> positionsByItem = new Hashtable<Object, Integer>(5);
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Trigger update on the derived cursor fragment adapter
			super.onChanged();
			notifyDataSetChanged();
		}
	};
	
	@Override
	protected void resetObserver(){
		super.resetObserver();
		// Stored positions no longer match once the controller's rows are replaced, so they are
		// dropped together with the observer state.
		positionsByItem.clear();
	}

	public CursorFragmentAdapter(FragmentManager fragmentManager,
			SearchCursorController searchController) {
		super(fragmentManager);
		setController(searchController);
	}

	public abstract Fragment createFragment(Cursor cursor, int position);

	public synchronized Cursor getCursor(int position) {
		return controller.getCursor(position);
	}

	public void setController(SearchCursorController newController) {
		// Stop using old data
		SearchCursorController old = controller;
		if (old != null) {
			old.unregisterObserver(dataObserver);
		}

		if (newController == null) {
			return;
		}

		// Start using the new controller
		resetObserver();
		controller = newController;
		newController.registerObserver(dataObserver);
		// Makes the pager read getCount and the pages again from the new controller.
		notifyDataSetChanged();
	}

	public void search(String searchColumn, String startId,
			String sortColumn, String selectionColumn,
			String extraSelection) {
		if (controller != null) {
			controller.startSearch(searchColumn, startId, sortColumn,
					selectionColumn, extraSelection);
		}
	}

	public Object getKeyForPosition(int position) {
		// Linear scan over all live fragments; returns the first key stored at that position, or
		// null if there is none.
		Enumeration<Object> iter = positionsByItem.keys();
		while (iter.hasMoreElements()) {
			Object k = iter.nextElement();
			int v = positionsByItem.get(k).intValue();
			if (v == position) {
				return k;
			}
		}
		return null;
	}
	
	public Set<Object> getItemKeys(){
		return positionsByItem.keySet();
	}

	public synchronized Cursor getCurrentCursor() {
		return controller.getCursor(controller.getCurrentPosition());
	}

	public void refresh() {
		// Stored positions are cleared before the reload, because every page is rebuilt from the
		// new rows.
		resetObserver();
		controller.refreshAtCurrentPosition();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		positionsByItem.remove(object);
	}

	@Override
	public int getCount() {
		return (controller == null) ? 0 : controller.getCount();
	}

	@Override
	public synchronized Fragment getItem(int position) {
		// The fragment must be built before getCursor is called for another position, because the
		// controller hands back one shared cursor per holder, moved to the requested row.
		Cursor cursor = getCursor(position);
		Fragment frag = createFragment(cursor, position);
		positionsByItem.put(frag, position);
		return frag;
	}

	@Override
	public int getItemPosition(Object item) {
		Integer posObj = positionsByItem.get(item);

		int offset = controller.getPositionOffset();

		// Example: a fragment stored at 2 with an offset of -6 lands at -4, so its page fell off
		// the front and is removed.
		if (posObj == null || (posObj.intValue() + offset) < 0) {
			return POSITION_NONE;
		}

		// Without a shift the rows may have been loaded anew (a new search, a refresh or changed
		// data), so the page is built again from them.
		if (offset == 0) {
			return POSITION_NONE;
		}

		// Example: a fragment stored at 1 with an offset of 6 (six rows added in front) moves to
		// 7, and the map is updated so a later shift starts from 7.
		int newPos = posObj + offset;
		positionsByItem.put(item, newPos);
		return newPos;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		SearchCursorController control = controller;
		if (control != null) {
			// Can start loading the next or previous page when position nears either end.
			control.setCurrentPosition(position);
		}
	}
}
