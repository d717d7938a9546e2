/*
 * Shows database rows as an expandable list. Group rows come from a cursor given to
 * setGroupCursor, and each expanded group loads its children through its own loader. CursorIdMap
 * links each group position to a loader id. onGroupExpanded restarts that loader, and
 * onLoadFinished stores the result so the child methods can read it. Until the cursor arrives, a
 * group shows one progress-bar row. Collapsing a group destroys its loader, and onLoaderReset then
 * drops the group's entry. setGroupCursor and setGroupViewBinder must be called before groups are
 * drawn or expanded, because getGroupView, onGroupExpanded and getExpandedPosition use the group
 * cursor without a null check.
 */
package com.dormedex.common.cursor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * An ExpandableListAdapter for use with Loaders
 */
public abstract class CursorTreeAdapter extends BaseExpandableListAdapter implements LoaderManager.LoaderCallbacks<Cursor> {
	private int groupLayout;
	private int childLayout;
	private Cursor groupCursor;
	/**
	 * -1 means no group has been expanded. onGroupExpanded sets it, and collapsing a group does
	 * not reset it.
	 */
	private int expandedPosition = -1;

	private LoaderManager loaderManager;
	private SimpleCursorAdapter.ViewBinder groupViewBinder;
	private SimpleCursorAdapter.ViewBinder childViewBinder;
	private int[] fromColumns;
	private int[] toViewIds;
	private LayoutInflater inflater;
	/**
	 * Pairs a loader id with the cursor it delivered. The cursor stays null until that loader's
	 * first result arrives.
	 */
	protected static class CursorEntry {
		protected Cursor cursor;
		protected int loaderId;
		
		public CursorEntry(int loaderId) {
			this.loaderId = loaderId;
		}
	}

	/**
	 * Two-way map between group positions and loader ids: entries is keyed by position and
	 * positions by loader id. Both tables must change together, which is why removeEntry clears
	 * both.
	 */
	protected static class CursorIdMap<T extends CursorEntry> {
		private Hashtable<Integer, T> entries = new Hashtable<Integer, T>();
		private Hashtable<Integer, Integer> positions = new Hashtable<Integer, Integer>();
		private int nextLoaderId;
		
		/**
		 * Returns the lowest free id in 100–199, so freed ids are reused; for example, with 100
		 * and 101 in use it returns 102. Only when all hundred ids are held does it fall back to
		 * the nextLoaderId counter.
		 */
		private int allocateLoaderId() {
			// loaderId range reserved 100-199
			for (int i = 100; i < 200; i++) {
				if (!positions.containsKey(i)) {
					return i;
				}
			}
			return nextLoaderId++;
		}

		/**
		 * Returns the existing id for the group. If there is none, create=false returns -1, and
		 * create=true allocates an id and records it in both tables.
		 */
		public int getLoaderId(int groupPosition, boolean create) {
			CursorEntry entry = entries.get(groupPosition);
			if (entry != null) return entry.loaderId;
			if (create) {
				int loaderId = allocateLoaderId();
				entries.put(groupPosition, (T) new CursorEntry(loaderId));
				positions.put(loaderId, groupPosition);
				return loaderId;
			}
			return -1;
		}
		
		public Cursor getCursor(int groupPosition) {
			CursorEntry entry = entries.get(groupPosition);
			return entry != null ? entry.cursor : null;
		}

		/**
		 * An unknown loader id is ignored. A null cursor removes the group's entry, which is how
		 * onLoaderReset frees the id for reuse.
		 */
		public void setCursor(int loaderId, Cursor cursor) {
			Integer groupPosition = getPosition(loaderId);
			if (groupPosition != null) { 
				if (cursor == null) {
					removeEntry(groupPosition, loaderId);
				} else {
					entries.get(groupPosition).cursor = cursor;
				}
			}
		}
		
		public void removeEntry(Integer groupPosition, Integer loaderId) {
			positions.remove(loaderId);
			entries.remove(groupPosition);
		}

		public Integer getPosition(int loaderId) {
			return positions.get(loaderId);
		}

	}
	
	private CursorIdMap<CursorEntry> cursorMap = new CursorIdMap<CursorTreeAdapter.CursorEntry>();

	/**
	 * Also true while a load is still running, because the entry exists but has no cursor yet.
	 */
	private boolean isEmptyGroup(int groupPosition) {
		return cursorMap.getCursor(groupPosition) == null;
	}
	
	public CursorTreeAdapter(Context context, LoaderManager loaderManager, int groupLayout, int childLayout,
			int fromColumns[], int toViewIds[]) {
		this.loaderManager = loaderManager;
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		this.toViewIds = toViewIds;
		this.fromColumns = fromColumns;
	}

	/**
	 * Drops a stale position when the group cursor has shrunk; for example, with position 3 and 5
	 * groups it returns 3, but with only 2 groups it returns -1.
	 */
	public int getExpandedPosition() {
		return groupCursor.getCount() > expandedPosition ? expandedPosition : -1;
	}
	
	/**
	 * Called through onCreateLoader with the id and the args that onGroupExpanded built.
	 */
	public abstract SqlCursorLoader createLoader(int id, Bundle args);

	public abstract void onGroupCursorLoaded(int position);
	
	public void setGroupCursor(Cursor cursor) {
		this.groupCursor = cursor;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursorMap.setCursor(loader.getId(), cursor);
		onGroupCursorLoaded(cursorMap.getPosition(loader.getId()));
		notifyDataSetChanged();
	}

	public void setChildViewBinder(SimpleCursorAdapter.ViewBinder childViewBinder) {
		this.childViewBinder = childViewBinder;
	}
	
	/**
	 * bindTo and from are parallel arrays, and from holds column indexes. For each view that
	 * exists, the binder gets the first try; if it returns false, TextViews get the text,
	 * ImageViews get an image, and any other view type throws. A null column value becomes "".
	 */
	public void bindView(View view, Context context, Cursor cursor, int[] bindTo, int[] from, SimpleCursorAdapter.ViewBinder binder) {
        final int count = bindTo.length;
        
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(bindTo[i]);
            if (v != null) {
                boolean bound = false;
                final String columnValue = cursor.getString(from[i]);
                String textValue = columnValue != null ? columnValue : "";
                if (binder != null) {
                	bound = binder.setViewValue(v, cursor, from[i]);
                }
                
                if (!bound) {
                	if (v instanceof TextView) {
                		bindText((TextView) v, textValue);
                	} else if (v instanceof ImageView) {
                		bindImage((ImageView) v, textValue);
                	} else {
                		throw new IllegalStateException(v.getClass().getName() +
                				" is not a " +
                				" view that can be bounds by this SimpleCursorAdapter");
                	}
                }
            }
        }
	}

	
	/**
	 * A numeric value is used as a drawable resource id; anything that fails to parse as an int is
	 * treated as a URI instead.
	 */
	public void bindImage(ImageView v, String textValue) {
		try {
			v.setImageResource(Integer.parseInt(textValue));
		} catch (NumberFormatException nfe) {
			v.setImageURI(Uri.parse(textValue));
		}
	}
	
	public void bindText(TextView v, String textValue) {
		v.setText(textValue);
	}
	
	/**
	 * Re-runs onGroupExpanded for each group that still holds a cursor, which restarts its loader
	 * with fresh args.
	 */
	public void restoreExpandedGroups() {
		for (int i=0; i<getGroupCount(); i++) {
			if (cursorMap.getCursor(i) != null) onGroupExpanded(i);
		}
	}
	
	public void setGroupViewBinder(SimpleCursorAdapter.ViewBinder groupViewBinder) {
		this.groupViewBinder = groupViewBinder;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's shared cursor moved to the child row, not a copy. It returns null
		// when the group has no cursor or the row is out of range, so callers must read the row
		// before the cursor moves again.
		Cursor cursor = cursorMap.getCursor(groupPosition);
		if (cursor == null || !cursor.moveToPosition(childPosition)) {
			return null;
		}
		return cursor;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Cursor cursor = cursorMap.getCursor(groupPosition);
		if (cursor != null) {
			cursor.moveToPosition(childPosition);
			return cursor.getLong(0); // always use ID
		}
		return -1;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Type 0 is the progress placeholder and type 1 is a real row. This keeps the two kinds of
		// view from being recycled into each other, matching getChildTypeCount.
		return isEmptyGroup(groupPosition) ? 0 : 1;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	private ProgressBar progressBar;
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		// A convert view is reused only when it already has the wanted kind: a ProgressBar for a
		// loading group, or an inflated row otherwise.
		Cursor child = (Cursor) getChild(groupPosition, childPosition); 
		if (child == null) {
			if (view == null || !(view instanceof ProgressBar)) {
				ProgressBar progressBar = new ProgressBar(inflater.getContext()); 
				progressBar.setIndeterminate(true);
				return progressBar;
			} else {
				return view;
			}
		}
		if (view == null || view instanceof ProgressBar) {
			view = inflater.inflate(childLayout, parent, false);
		}

		// Passing null for the context works because bindView never reads it.
		bindView(view, null, child, toViewIds, fromColumns, childViewBinder);
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Cursor cursor = cursorMap.getCursor(groupPosition);
		if (cursor != null) {
			return cursor.getCount();
		}
		
		// A loaded group reports its row count. A group with a loader but no cursor reports 1 so
		// the placeholder row shows. Ids from the 100–199 range always pass the > 0 test, and a
		// group with no entry (-1) reports 0.
		return cursorMap.getLoaderId(groupPosition, false) > 0 ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupCursor == null) return null;
		
		groupCursor.moveToPosition(groupPosition);
		return groupCursor;
	}

	@Override
	public int getGroupCount() {
		if (groupCursor == null) { 
			return 0;
		}
		return groupCursor.getCount();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		if (groupCursor == null) {
			return -1;
		}
		groupCursor.moveToPosition(groupPosition);
		return groupCursor.getLong(0); // always use ID
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		// Every column of the group row is passed to groupViewBinder together with the whole row
		// view, so the binder must pick the target views itself.
		if (view == null) view = inflater.inflate(groupLayout, parent, false);
		groupCursor.moveToPosition(groupPosition);
		for (int i=0; i<groupCursor.getColumnCount(); i++) {
			groupViewBinder.setViewValue(view, groupCursor, i);
		}	

		return view;
	}
	
	@Override
	public boolean hasStableIds() {
		// True because ids come from column 0 of each cursor.
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createLoader(id, args);
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// Collapsing stops the group's load; the map entry is removed when onLoaderReset arrives
		// for that loader.
		loaderManager.destroyLoader(cursorMap.getLoaderId(groupPosition, false));
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		Bundle args = new Bundle();
		// getGroupId moves the group cursor to this row, so getString(1) on the next lines reads
		// the same row's second column.
		args.putLong("_id", getGroupId(groupPosition));
		args.putInt("groupPosition", groupPosition);
		args.putString("tag", groupCursor.getString(1));
		expandedPosition = groupPosition;
		// restartLoader drops any earlier load under this id, so expanding a group again always
		// loads fresh data.
		loaderManager.restartLoader(cursorMap.getLoaderId(groupPosition, true), args, this);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor makes setCursor remove the entry, so the group's children go back to 0.
		cursorMap.setCursor(loader.getId(), null);
		notifyDataSetChanged();
	}

}
