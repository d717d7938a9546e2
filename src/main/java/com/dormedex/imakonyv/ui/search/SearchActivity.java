/*
 * Shows the search layout full screen, with an action bar that offers up navigation and shows the
 * logo and title. On back, it clears the detail pager's remembered row and plays a push-right
 * transition.
 */
package com.dormedex.imakonyv.ui.search;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.SilentModeActivity;
import com.dormedex.imakonyv.ui.detail.DetailPagerAdapter;

public class SearchActivity extends SilentModeActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DetailPagerAdapter.resetLastDisplayedId();
		// Called after super.onBackPressed has finished the activity, so the animation applies to
		// the closing screen.
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);

		setContentView(R.layout.search_lyrics_container);
	}
}
