/*
 * Turns each row of the search cursor into a LyricsFragment page and titles the pages through
 * CursorFormatter. Two static values are shared by every instance: the row id of the page last
 * made primary, which DetailFragment saves across recreation, and the font size given to new
 * pages.
 */
package com.dormedex.imakonyv.ui.detail;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import app.selrovex.CursorFormatter;

import com.dormedex.common.pager.CursorFragmentAdapter;
import com.dormedex.common.pager.SearchCursorController;
import com.dormedex.imakonyv.R;

import java.util.Set;

public class DetailPagerAdapter extends CursorFragmentAdapter {

	/**
	 * Stays -2 until a page has been made primary, and returns to -2 after resetLastDisplayedId.
	 */
	private static long lastDisplayedId = -2;
	/**
	 * Static, so a new adapter after recreation starts with the size last set; -1 leaves each page
	 * at its layout's size.
	 */
	private static float fontSize  = -1f;
	public static long getLastDisplayedId() {
		return DetailPagerAdapter.lastDisplayedId;
	}

	public static void resetLastDisplayedId() {
		DetailPagerAdapter.lastDisplayedId = -2;
	}

	public DetailPagerAdapter(FragmentManager fragmentManager, SearchCursorController c) {
		super(fragmentManager, c);
	}
	
	@Override
	public synchronized Fragment createFragment(Cursor c, int position) {
		// Create the lyrics page with the current font size
		return LyricsFragment.newInstance(CursorFormatter.formatFullTitle(c),
				CursorFormatter.getTextColumn(c), c.getLong(0), fontSize);
	}

	public void setFontSize(float size) {
		fontSize = size;
		// Pages already created are resized here, since a page reads the size from its arguments
		// only when its view is built.
		for(Fragment f : (Set<Fragment>) (Set) getItemKeys()) {
			final TextView t = (TextView) f.getView().findViewById(R.id.tvLyrics);
			if(t != null) {
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		}
	}

	public CharSequence getTitle(int position) {
		return CursorFormatter.formatFullTitle(getCursor(position));
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String t = CursorFormatter.formatSummary(getCursor(position));
		// An empty summary falls back to the full title, so a tab never shows blank.
		if (t.length() == 0)
			return getTitle(position);
		return t;
	}

	// Remember the row id of the song being displayed
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object instanceof LyricsFragment) {
			DetailPagerAdapter.lastDisplayedId = ((LyricsFragment) object).getRowId();
		}
	}


}
