/*
 * Installs licensed books. Off the main thread, installBook downloads the book's CSV through
 * BookRemote into the files directory, imports it through the SelroVexModule component, deletes
 * the download and reports progress and outcome to listeners. When the database opens, the default
 * book hrv01 is granted if it lacks a license. Licenses and catalog come from the FeatureInstaller
 * base.
 */
package app.selrovex;

import android.content.Context;
import android.util.Log;

import app.billing.DefaultSkuCatalog;
import app.feature.Feature;
import app.feature.FeatureInstaller;
import app.feature.InstallCallback;
import app.remote.BookRemote;

import com.dormedex.common.loader.HttpFileUtils;
import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.books.Book;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BookInstaller extends FeatureInstaller
{

    public BookInstaller(Context ctx)
    {
        super(ctx);
    }

    /**
     * Imports with locked set. Does nothing if SelroVexModule is absent. A missing file becomes an
     * unchecked exception.
     */
    private void installFromFile(String bookId, File destination)
    {
        BufferedInputStream reader;
        try
        {
            reader = new BufferedInputStream(new FileInputStream(destination));
            BookDatabase db = (BookDatabase) getManager().getComponent("SelroVexModule");
            if (db != null)
            {
                db.importStream(reader, bookId, true);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("File not found:" + destination.getAbsolutePath());
        }
    }

    /**
     * meta is used only if it is a Book. Listeners always get INSTALL_IN_PROGRESS first and
     * INSTALL_FINISHED last, with a success or failure message in between.
     */
    private void installBook(String bookId, Object meta)
    {
        throwIfOnMainThread();
        String str;
        Book book = null;
        if (meta instanceof Book)
        {
            book = (Book) meta;
        }

        str = this.context.getResources().getString(R.string.install_ongoing, book);

        notifyListeners(bookId, InstallCallback.Status.INSTALL_IN_PROGRESS, 0, str, true);
        // A null result means the download failed.
        final File destination = new HttpFileUtils().downloadFile(BookRemote.getBook(bookId),
                context.getFilesDir().getAbsolutePath(), null);

        if (destination != null) // success
        {
            installFromFile(bookId, destination);
            destination.delete();
            pendingNames.remove(bookId);
            if (book != null)
            {
                str = this.context.getResources().getString(R.string.install_successful,
                        book.getTitle());
            }
            else
            {
                // Without a Book in meta, the title comes from the row just imported. This assumes
                // the CSV's b row carried this bookId or left it empty.
                BookDatabase db = ((BookDatabase) getManager().getComponent("SelroVexModule"));
                Book eb = db.getBookById(bookId);
                str = this.context.getResources().getString(R.string.install_successful,
                        eb.getTitle());
            }
        }
        else
        {
            // On failure the pending entry is cleared through removePending; on success
            // pendingNames is edited directly.
            removePending(bookId);
            if (book != null)
            {
                str = this.context.getResources().getString(
                        R.string.install_failed, book);
            }
            else
            {
                str = this.context.getResources().getString(
                        R.string.install_failed, bookId);
            }

        }

        notifyListeners(bookId, InstallCallback.Status.INSTALL_FINISHED, 0, str, true);

    }

    @Override
    public void performInstall(Feature feature, Object meta)
    {
        installBook(feature.toString(), meta);
    }


    @Override
    public void onOpenRequested()
    {
        super.onOpenRequested();
        // Grants the default book as a feature each time the component opens, unless it is already
        // active.
        String bookId = "hrv01";
        if (!hasLicense(bookId))
        {
            Log.d("BookLicenses", "Adding " + bookId);
            addDefaultFeature(bookId);
        }
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        setCatalog(new DefaultSkuCatalog());
    }

    public boolean hasLicense(String bookId)
    {
        return super.isFeatureActive(bookId);
    }

}
