/*
 * Shows the book catalog and returns the chosen book id to the caller. Loader 0 reads books from
 * the database. Its first result builds the adapter and starts loader 1, whose synced list is
 * merged in by key; later reloads of loader 0 merge into the existing list. Loader 0 is restarted
 * when the activity is created, when an install finishes, when the busy state changes and after an
 * unlicensed book is removed. Tapping a row routes by status to selection or an info dialog, and
 * the row button leads to purchase or install. A licence checker lives from onStart to onStop and
 * resyncs purchased licences when the last sync is stale.
 */
package com.dormedex.imakonyv.ui.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import app.billing.BillingException;
import app.billing.BillingResponse;
import app.billing.Inventory;
import app.billing.LicenceChecker;
import app.billing.Product;
import app.feature.InstallCallback;
import app.remote.CacheExpiry;
import app.selrovex.BookDatabase;
import app.selrovex.BookInstaller;
import app.selrovex.SelroVexHelper;

import com.dormedex.common.db.DatabaseManager;
import com.dormedex.common.widget.CompatToast;
import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.SilentModeActivity;

import java.util.List;

public class BookList extends SilentModeActivity implements View.OnClickListener {
	protected List<Book> books;
	protected AdapterView<BaseAdapter> bookView;
	private BookDatabase selroVexModule;
	private BookInstaller featureModule;
	private Book selectedBook;
	LicenceChecker licenceChecker;
	private InstallCallback catalogListener;
	/**
	 * Set once the catalog may have changed here (an install was started or an unlicensed book was
	 * removed), so that backing out tells the caller to requery.
	 */
	private boolean requeryOnBack = false;
	
	/**
	 * Confirmation dialog whose OK button hands the book to BookList.handleBookAction. It must
	 * therefore be shown from a BookList.
	 */
	public static class BookInfoDialog extends DialogFragment {
		private Book book;
		private int messageId;
		private int titleId;
		
		public static BookInfoDialog newInstance(int titleId, int messageId, Book book)
		{
			BookInfoDialog f = new BookInfoDialog();
			f.setBook(book);
			Bundle args = new Bundle();
			args.putInt("messageId", messageId);
			args.putInt("mDlgTitleId", titleId);
			args.putParcelable("book", book);			
			f.setArguments(args);
			return f;
		}
		
		private void setBook(Book book)
		{
			this.book = book;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(titleId);
	        // The message resource is formatted with the book title as its single argument.
	        String message = getResources().getString(messageId, book.getTitle());
	        builder.setMessage(message);
	        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int id) {	                	 
	                }
	        });
	        

	        // The host activity is cast to BookList at click time, so the action runs on whichever
	        // activity instance currently holds the dialog.
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		((BookList)getActivity()).handleBookAction(book);
	            }
	        });
	            
	        return builder.create();
	    }
		
		/**
		 * Title and message ids and the book are read here, so they are set as soon as newInstance
		 * attaches the arguments, and again when the system recreates the dialog from them.
		 */
		@Override
	    public void setArguments(Bundle args) {
	        super.setArguments(args);
	        messageId = args.getInt("messageId");
	        titleId = args.getInt("mDlgTitleId");
	        book = args.getParcelable("book");
	    }
		
	}
	
    /**
     * Any dialog tagged "info" is removed first, so at most one info dialog exists. With on set,
     * show() commits that removal together with the new dialog and puts it on the back stack;
     * otherwise only the removal is committed.
     */
    private void showBookInfo(boolean on, int titleId, int messageId, Book book, int container) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Remove any dialog already shown
        Fragment prev = getSupportFragmentManager().findFragmentByTag("info");
        if (prev != null) {
            ft.remove(prev);
        }
        
		if(on)
		{
	        ft.addToBackStack(null);
	
	        BookInfoDialog newFragment = BookInfoDialog.newInstance(titleId, messageId, book);
	        	                    
	        newFragment.show(ft, "info");
		}
		else
			ft.commit();		
	}
    
    /**
     * OUTDATED and NOT_INSTALLED books are purchased or installed. INCOMPATIBLE opens a store page
     * through an ACTION_VIEW intent. INSTALLED and QUEUED do nothing here.
     */
    protected void handleBookAction(Book book)
    {
		switch (book.getStatus()) {
		case OUTDATED:
		case NOT_INSTALLED:
			// The catalog gets requeried when going back
			requeryOnBack = true;
			purchaseBook(book);
			break;
		case INCOMPATIBLE:
    		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    		marketIntent.setData(Uri.parse("market://details?id=com.example.imakonyv"));
    		startActivity(marketIntent);
		default:
			break;
		}
    }    

	/**
	 * Installed and outdated books are selected at once, and an incompatible book that is still
	 * installed can still be opened. Books that are not installed, or incompatible and not
	 * installed, get an info dialog first. A queued book only shows a toast.
	 */
	protected void onBookItemSelected(Book book, int container) {
		selectedBook = book;
		switch (book.getStatus()) {
		case OUTDATED:
		case INSTALLED:
			selectBook(book.getId());
			break;
		case NOT_INSTALLED:
			showBookInfo(true, R.string.book_status_not_installed, R.string.book_msg_not_installed, book, container);
			break;
		case INCOMPATIBLE:
			if(book.isInstalled())
			{
				selectBook(book.getId());
				break;
			}
			showBookInfo(true, R.string.book_status_incompatible, R.string.book_msg_incompatible, book, container);
			break;
		case QUEUED:
			CompatToast.makeText(getApplicationContext(), R.string.install_running, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Without a licence the book is uninstalled and the adapter is cleared, so the reload started
	 * by dismissProgress rebuilds the list and syncs again. With a licence the id is saved as a
	 * preference and also returned to the caller with RESULT_OK.
	 */
	protected void selectBook(String bookId) {
		// Check license
		if(featureModule.hasLicense(bookId) == false)
		{
			CompatToast.makeText(BookList.this, String.format(getResources().getString(R.string.book_unlicenced), bookId), Toast.LENGTH_LONG).show();
			selroVexModule.uninstallBook(bookId);
			bookView.setAdapter(null);
    		dismissProgress();
    		requeryOnBack = true;
    		return;			
		}
		PreferenceManager.getDefaultSharedPreferences(BookList.this).edit()
				.putString("bookId", bookId).commit();
		setResult(Activity.RESULT_OK, getIntent().putExtra("bookId", bookId));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	/**
	 * Any busy-state change only triggers a database reload.
	 */
	@Override
	protected void setBusyState(boolean busy, String msg) {
		dismissProgress();
	}

	/**
	 * Restarting loader 0 always queries the database again. onLoadFinished then decides from the
	 * adapter whether to rebuild the list or merge into it.
	 */
	protected void dismissProgress() {
		getSupportLoaderManager().restartLoader(0, null,
				new BookCursorLoaderCallbacks());
	}

	protected class BookCursorLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * With no adapter, the cursor result replaces the list and a new adapter is attached.
		 * Otherwise the new rows are merged into the current list and the same adapter is
		 * refreshed, which keeps scroll position and row views.
		 */
		@Override
		public void onLoadFinished(
				android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
			// Setup UI
			if (bookView.getAdapter() == null) {
				books = BookDatabase.readBooks(BookList.this, cursor);
				cursor.close();
				BookAdapter adapter = new BookAdapter(BookList.this,
						R.layout.book_detail, R.id.bookDescr, books);
				adapter.setItemClickListener(BookList.this);
				bookView.setAdapter(adapter);

				// The sync loader runs only after a full rebuild, so its merge always finds an
				// adapter and a list already in place.
				getSupportLoaderManager().restartLoader(1, null,
					new BookListLoaderCallbacks());

			} else {
				books = BookDatabase.mergeBooks(books,
						BookDatabase.readBooks(BookList.this, cursor));
				bookView.getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Log.d("BookList", "Refreshing books from DB");
			return selroVexModule.buildBookTable(BookList.this);
		}

		@Override
		public void onLoaderReset(
				android.support.v4.content.Loader<Cursor> loader) {
		}

	}

	protected class BookListLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<List<Book>> {
		/**
		 * A null sync result shows the help message and leaves the list as it is. A list hides the
		 * help message and is merged into the current books by key.
		 */
		@Override
		public void onLoadFinished(android.support.v4.content.Loader<List<Book>> loader,
				List<Book> result) {
			if (result == null) {
				setHelpVisible(true);
			} else {
				setHelpVisible(false);
				books = BookDatabase.mergeBooksByKey(books, result);
				bookView.getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		public android.support.v4.content.Loader<List<Book>> onCreateLoader(
				int id, Bundle args) {

			return BookDatabase.createSyncer(BookList.this);
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<List<Book>> loader) {
		}
	}

	/**
	 * A licensed book is installed directly. An unlicensed book starts a purchase when the billing
	 * helper is ready; a successful purchase records the product as PURCHASED and then installs it
	 * under the product's SKU. If the helper is not ready, nothing happens.
	 */
	protected void purchaseBook(final Book book) {
		// Check license
		if(featureModule.hasLicense(book.getId()) == false)
		{
			if(licenceChecker.isReady())
			{
				LicenceChecker.PurchaseCallback callback = new LicenceChecker.PurchaseCallback() {

					@Override
					public void onPurchase(BillingResponse result, Product product) {
						if (result.isError()) {
							CompatToast.makeText(BookList.this, result.getMessage(),
									Toast.LENGTH_LONG).show();							
						} else {
							//FIXME: Notify user of success, allow selection
							featureModule.updateFeatureState(product.getSku(), Product.PurchaseState.PURCHASED, product.getPurchaseTime(), product.getToken());
							featureModule.install(product.getSku(), book);
						}
					}
				};
				licenceChecker.purchase(BookList.this, book.getId(), 12345, callback);
			}
			return;
		}
		
		featureModule.install(book.getId(), book);
	}

	protected void setHelpVisible(boolean b) {
		View helpMsg = findViewById(R.id.helpMsg);
		if (helpMsg != null) {
			helpMsg.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Pulls the owned products from billing into the feature module. The sync time is stored only
	 * on success, so a BillingException leaves the old time and the next onStart retries.
	 */
	protected void showSilenceSuggestion() {
		try {
			// Try to sync licences
			Inventory inventory = licenceChecker.queryInventory(false, null);
			featureModule.addInventoryFeatures(inventory);
			// Signal that sync was successful
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putLong("lastLicenceSync", System.currentTimeMillis()).commit();
		} catch (BillingException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
    	if(licenceChecker != null) {
    		licenceChecker.handleActivityResult(requestCode, resultCode, data);
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public void onBackPressed()
    {
        // RESULT_CANCELED with the "requery" extra tells the caller that the catalog changed even
        // though no book was chosen.
        if (requeryOnBack)
        {
        	Intent doResult = getIntent();
        	doResult.putExtra("requery", true);
        	setResult(RESULT_CANCELED, doResult);
    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    		finish();
        }
        else 
        	super.onBackPressed();           
    }

	@Override
	public void onClick(View v) {
		// The tag is the Book that bindView attached to the row's install button.
		Book book = (Book) v.getTag();
		selectedBook = book;
		handleBookAction(book);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(R.string.available_books);
		setContentView(R.layout.book_list);
		catalogListener = new InstallCallback(new Handler())
		{

			@Override
			public void onInstallFinished(String id) {
				dismissProgress();
			}

			@Override
			public void onInstallProgress(String id, int progress) {
				// Nop
			}

			@Override
			public void onUninstallFinished(String id) {
				// Nop
			}
		};
		DatabaseManager db = SelroVexHelper.getInstance(this);
		selroVexModule = (BookDatabase) db.getComponent("SelroVexModule");
		featureModule = (BookInstaller) db.getComponent("FeatureModule");
		bookView = (AdapterView<BaseAdapter>) findViewById(R.id.books);
		bookView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Book book = (Book) parent.getItemAtPosition(position);
				// Every row layout must contain a view tagged "dialogContainer"; without it
				// findViewWithTag returns null and this line throws.
				int container = view.findViewWithTag("dialogContainer")
						.getId();
				onBookItemSelected(book, container);
			}
		});
		
		// Starts the first database load, which builds the adapter.
		dismissProgress();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		featureModule.addListener(catalogListener);
		// Do not query licence for every resume
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When no sync time is stored, 0 is used. The value is read before the check begins, so
		// the callback's staleness test uses the time as it was at start.
		final long lastSync = prefs.getLong("lastLicenceSync", 0);

		// Init the billing library in order to synchronize licences
		licenceChecker = new LicenceChecker(this);
		licenceChecker.startCheck(new LicenceChecker.LicenceCallback() {
			
			@Override
			public void onResponse(BillingResponse result) {
				if (result.isError()) {
					CompatToast.makeText(BookList.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
				else if(CacheExpiry.isStale(lastSync))
				{
					showSilenceSuggestion();
				}
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Removes the listener registered in onStart. Closing and clearing the checker also stops
		// onActivityResult from forwarding to it until the next onStart.
		featureModule.removeListener(catalogListener);
		if (licenceChecker != null) {
			licenceChecker.isReady();
			licenceChecker.close();
			licenceChecker = null;
		}
		super.onStop();
	}
}
