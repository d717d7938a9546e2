/*
 * Hosts a single DetailFragment full screen, handing it the launching intent's extras as
 * arguments, and plays a slide-out animation whenever the user leaves by Back or by the action
 * bar's home button.
 */
package com.dormedex.imakonyv.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.SilentModeActivity;

public class DetailActivity extends SilentModeActivity {
	
	/**
	 * Must run right after finish() or the back handling, since overridePendingTransition only
	 * affects the transition that was just requested.
	 */
	private void setExitAnimation() {
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	@Override
	public boolean interceptBroadcast(Context context, Intent intent) {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setExitAnimation();
	}
	
   // OS Lifecycle	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched inside a parent activity the screen closes at once and skips all the setup
		// below.
		if (getParent() != null) {
			finish();
			return;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_USE_LOGO);
		// On recreation the fragment manager restores the existing DetailFragment, so adding
		// another here would stack a duplicate over it.
		if (savedInstanceState == null) {
			Fragment f = new DetailFragment();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
			// Display the fragment as the main content.
			.add(android.R.id.content, f).commit();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				setExitAnimation();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}
}
