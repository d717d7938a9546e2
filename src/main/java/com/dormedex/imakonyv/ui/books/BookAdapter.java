/*
 * Shows Book entries in a list, one row per book, with a title, an HTML description, a coloured
 * status label and an install button. The status labels are built once in the constructor as
 * coloured spans and shared by every row. getView inflates or reuses a row and caches its child
 * views in a holder stored as the row's tag; bindView then fills the row from Book.getStatus().
 * The install button carries its Book as a tag and calls the listener set through
 * setItemClickListener, which BookList uses to start an install or purchase.
 */
package com.dormedex.imakonyv.ui.books;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormedex.imakonyv.R;

import java.util.List;

public class BookAdapter extends ArrayAdapter<Book> implements View.OnClickListener {
	/**
	 * Holds the child views of one row so that reused rows skip the findViewById lookups.
	 */
	private static class BookViewHolder {
		public TextView titleView;
		public TextView descrView;
		public ImageButton installButton;
		public TextView statusView;		
	}

	LayoutInflater inflater;
	int layoutResId;
	private View.OnClickListener itemClickListener;
	private SpannableString incompatibleText;
	private SpannableString notInstalledText;
	private SpannableString installedText;
	private SpannableString outdatedText;
	private SpannableString queuedText;
	private SpannableString incompatibleInstalledText;

	public BookAdapter(Context context, int resource, int textViewResourceId,
			List<Book> objects) {
		super(context, resource, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = resource;

		initStatusTexts(context.getResources());
	}

	/**
	 * Each label spans its whole text in one colour. The two incompatible labels reuse the
	 * not-installed and outdated colours, and the installed-but-incompatible label starts with a
	 * space.
	 */
	private void initStatusTexts(Resources res) {
		int notInstalledColor = res.getColor(R.color.book_not_installed);
		int installedColor = res.getColor(R.color.book_installed);
		int outdatedColor = res.getColor(R.color.book_outdated);
		int queuedColor = res.getColor(R.color.book_queued);

		String notInstalled = res.getString(R.string.book_status_not_installed);
		notInstalledText = new SpannableString("" + notInstalled);
		notInstalledText.setSpan(new ForegroundColorSpan(notInstalledColor), 0,
				notInstalledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String installed = res.getString(R.string.book_status_installed);
		installedText = new SpannableString("" + installed);
		installedText.setSpan(new ForegroundColorSpan(installedColor), 0,
				installedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String outdated = res.getString(R.string.book_status_outdated);
		outdatedText = new SpannableString("" + outdated);
		outdatedText.setSpan(new ForegroundColorSpan(outdatedColor), 0,
				outdatedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String queued = res.getString(R.string.book_status_queued);
		queuedText = new SpannableString("" + queued);
		queuedText.setSpan(new ForegroundColorSpan(queuedColor), 0,
				queuedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		String incompatible = res.getString(R.string.book_status_incompatible);
		incompatibleText = new SpannableString("" + incompatible);
		incompatibleText.setSpan(new ForegroundColorSpan(notInstalledColor), 0, 
				incompatibleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String incompatibleInstalled = res.getString(R.string.book_status_incompatible_installed);
		incompatibleInstalledText = new SpannableString(" " + incompatibleInstalled);
		incompatibleInstalledText.setSpan(new ForegroundColorSpan(outdatedColor), 0, 
				incompatibleInstalledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	}

	/**
	 * The install button stays visible only for OUTDATED, NOT_INSTALLED and any unlisted status,
	 * because those are the states where handleBookAction in BookList starts a purchase or
	 * install.
	 */
	private void bindView(Book book, BookViewHolder holder) {
		holder.titleView.setText(book.getTitle());
		holder.descrView.setText(book.getDescriptionHtml());
		Book.Status status = book.getStatus();
		SpannableString statusText;
		boolean showActionButton = true;

		switch (status) {
		case OUTDATED:
			statusText = outdatedText;
			break;
		case INSTALLED:
			statusText = installedText;
			showActionButton = false;
			break;
		case INCOMPATIBLE:
			// An incompatible book that is still installed gets its own label, matching BookList,
			// which still lets the user open it.
			statusText = book.isInstalled() ? incompatibleInstalledText : incompatibleText;
			showActionButton = false;
			break;
		case NOT_INSTALLED:
			statusText = notInstalledText;
			break;
		case QUEUED:
			statusText = queuedText;
			showActionButton = false;
			break;
		default:
			statusText = notInstalledText;
			break;
		}
		// The button is made INVISIBLE rather than GONE, which keeps the row layout the same. Its
		// tag and listener are reset on every bind because rows are reused for other books.
		if(showActionButton)
		{
			holder.installButton.setVisibility(View.VISIBLE);
			holder.installButton.setTag(book);
			holder.installButton.setOnClickListener(itemClickListener);
		} else {
			holder.installButton.setVisibility(View.INVISIBLE);
		}
		holder.statusView.setText(statusText);
	}

	public void setItemClickListener(View.OnClickListener clickListener) {
		itemClickListener = clickListener;
	}

	/**
	 * A new row is inflated only when no recycled view is offered. Otherwise the holder is read
	 * back from the tag set here, so every row passed in must come from this adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new BookViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.bookTitle);
			holder.descrView = (TextView) convertView
					.findViewById(R.id.bookDescr);
			holder.installButton = (ImageButton) convertView
					.findViewById(R.id.bookInstall);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.bookStatus);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}

		bindView(getItem(position), holder);

		return convertView;
	}

	@Override
	public void onClick(View v) {

	}

}
