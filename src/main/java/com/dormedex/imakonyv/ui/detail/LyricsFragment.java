/*
 * Shows one song's text after turning its plain line breaks and markup into styled HTML. The
 * title, text, row id and pixel size travel in the arguments set by newInstance, so they survive
 * recreation of the fragment.
 */
package com.dormedex.imakonyv.ui.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormedex.imakonyv.R;

import java.util.regex.Pattern;

public class LyricsFragment extends Fragment {
	private static Pattern newlinePattern = Pattern.compile("[ ]*\n"),
			boldPattern = Pattern.compile("<b>([^<>]*)</b>"),
			smallPattern = Pattern.compile("<small>([^<>]*)</small>"),
			numberPattern = Pattern.compile("\\s(\\d{1,2}\\.)");
	private PopupWindow popup;
	private String text = null;


	public static LyricsFragment newInstance(String title, String text, long rowId, float size) {
		LyricsFragment newFragment = new LyricsFragment();

		// Supply the song data as arguments.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		args.putLong("rowId", rowId);
		args.putFloat("textSize", size);
		newFragment.setArguments(args);
		return newFragment;
	}

	public long getRowId() {
		// Read from the arguments, so DetailPagerAdapter can record the row id without the view
		// existing.
		return getArguments().getLong("rowId");
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
		View v = inf.inflate(R.layout.lyrics_page, parent, false);

		Bundle args = getArguments();
		text = args.getString("text");
		if (text == null)
			text = "No text found";

		final TextView t = (TextView) v.findViewById(R.id.tvLyrics);

		// Trailing spaces go together with the line break, so "ab  \n" becomes "ab<br/>"; this
		// runs before the verse rule, so that rule sees no newline characters.
		text = newlinePattern.matcher(text).replaceAll("<br/>");

		
		text = boldPattern.matcher(text).replaceAll("<b><font color=\"#76CC76\">$1</font></b>");

		// change color of small text
		text = smallPattern
				.matcher(text)
				.replaceAll("<small><font color=\"yellow\">$1</font></small>");

		// start numbered verses on a new paragraph
		text = numberPattern.matcher(text).replaceAll("<br/><br/>$1");

		t.setText(Html.fromHtml(text));
		
		// A missing size reads as 0 and the -1 default is negative, so both keep the layout's
		// size.
		if(args.getFloat("textSize") > 0) {
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, args.getFloat("textSize"));
		}

		return v;
	}	


	public void onStop() {
		if (popup != null && popup.isShowing())
			popup.dismiss();
		super.onStop();
	}
}
