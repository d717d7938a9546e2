/*
 * Keeps one fragment per pager position, adding and removing fragments through a single
 * transaction that instantiateItem or destroyItem opens and finishUpdate commits. Two
 * position-indexed lists, padded with nulls, hold the live fragments and the saved state of
 * destroyed ones; instantiateItem reuses a live fragment or builds one through getItem and
 * restores its saved state. notifyDataSetChanged empties both lists, so after a data change every
 * page is rebuilt from getItem. saveState and restoreState carry both lists across recreation in a
 * Bundle.
 */
package com.dormedex.common.pager;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class DynamicFragmentAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction currentTransaction = null;

	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private Fragment currentFragment = null;

	/**
	 * The first observer registered after resetObserver, kept so it can be moved behind a later
	 * observer.
	 */
	private DataSetObserver currentObserver = null;
	/**
	 * True until an observer registers; resetObserver sets it again.
	 */
	private boolean canSetObserver = true;

	public DynamicFragmentAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}
	
	protected void resetObserver(){
		canSetObserver = true;
		currentObserver = null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		// Pads with nulls so set never goes past the end; example: with 2 entries and position 4,
		// three nulls are added.
		while (savedStates.size() <= position) {
			savedStates.add(null);
		}
		// Kept so instantiateItem can restore this page's state if the position is shown again.
		savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
		if (fragments.size() > position) {
			fragments.set(position, null);
		}

		currentTransaction.remove(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			// Runs the commit at once so added fragments are attached before the pager continues.
			fragmentManager.executePendingTransactions();
		}
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (fragments.size() > position) {
			Fragment fragment = fragments.get(position);
			if (fragment != null) {
				return fragment;
			}
		}

		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		if (savedStates.size() > position) {
			Fragment.SavedState savedState = savedStates.get(position);
			if (savedState != null) {
				fragment.setInitialSavedState(savedState);
			}
		}
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		// This disables any fragment menu.
		fragment.setMenuVisibility(false);
		// Pages stay hidden until setPrimaryItem marks one as primary.
		fragment.setUserVisibleHint(false);

		fragments.set(position, fragment);
		currentTransaction.add(container.getId(), fragment);

		return fragment;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Old states and fragments belong to old positions, which may now hold other rows;
		// clearing them makes instantiateItem build each page again.
		for(int pos = 0; pos < savedStates.size(); ++pos){
			savedStates.set(pos,null);
		}
		
		for(int pos = 0; pos < fragments.size(); ++pos) {
			fragments.set(pos,null);
		}
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer){
		if(canSetObserver){ //remember the first observer so a later non-pager observer can be registered ahead of it
			currentObserver = observer;
			super.registerDataSetObserver(observer);
		}else{
			// Re-registering the remembered observer after the newcomer leaves it the most
			// recently added; currentObserver is then cleared so this reordering happens only
			// once.
			if(!observer.getClass().getSimpleName().contains("PagerObserver")){
				super.unregisterDataSetObserver(currentObserver);
				super.registerDataSetObserver(observer);
				super.registerDataSetObserver(currentObserver);
				currentObserver = null;
			}else{
				// A pager observer is added as is, and the remembered one is forgotten.
				currentObserver = null;
				super.registerDataSetObserver(observer);
			}
		}
		
		canSetObserver = false;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			savedStates.clear();
			fragments.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					savedStates.add((Fragment.SavedState) fss[i]);
				}
			}
			Iterable<String> keys = bundle.keySet();
			for (String key : keys) {
				if (key.startsWith("f")) {
					// Example: key "f3" puts the fragment at index 3, padding indexes 0 to 2 with
					// null.
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						// Restored fragments start with their menu hidden, as new ones do in
						// instantiateItem.
						f.setMenuVisibility(false);
						fragments.set(index, f);
					} else {
						Log.w("DynamicFragmentAdapter", "Bad fragment at key "
								+ key);
					}
				}
			}
		}
	}

	@Override
	public Parcelable saveState() {
		// Stays null, so nothing is saved, when there are no states and no added fragments.
		Bundle state = null;
		if (savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[savedStates
					.size()];
			savedStates.toArray(fss);
			state.putParcelableArray("states", fss);
		}
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (f != null && f.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				// Each added fragment is stored under "f" plus its position, the form restoreState
				// parses back.
				String key = "f" + i;
				fragmentManager.putFragment(state, key, f);
			}
		}
		return state;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		Fragment fragment = (Fragment) object;
		// Only when the primary page changes is the old one hidden and the new one shown with its
		// menu.
		if (fragment != currentFragment) {
			if (currentFragment != null) {
				currentFragment.setMenuVisibility(false);
				currentFragment.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentFragment = fragment;
		}

		while (fragments.size() <= position + 1) {
			fragments.add(null);
		}
		fragments.set(position, fragment);
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}
}
