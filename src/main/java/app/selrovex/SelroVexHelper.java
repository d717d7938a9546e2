/*
 * Gives the app one shared database controller. The first getInstance call builds it, and init
 * hands a task to the inherited execute that sets the database from DatabaseHelper and registers
 * the book installer, book database and song module. The two query methods pass table queries to
 * that database, cast to SQLiteManager. setState reports database state to the rest of the app as
 * local broadcasts on the DB_STATUS_BROADCAST action.
 */
package app.selrovex;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.dormedex.common.db.AsyncDbController;
import com.dormedex.common.db.DbComponent;
import com.dormedex.common.db.Database;
import com.dormedex.common.cursor.SQLiteManager;
import com.dormedex.common.cursor.SqlCursorLoader;
import com.dormedex.common.pager.SearchCursorController;

import java.util.concurrent.ExecutorService;

public class SelroVexHelper extends AsyncDbController<SQLiteDatabase> {

    /**
     * Used by setState to reach the LocalBroadcastManager; it is the context passed to whichever
     * getInstance call built the instance.
     */
    private Context context;
    private static SelroVexHelper instance;
    /**
     * Both intents are built once in init and resent on every state change, so busyIntent's msg
     * extra is overwritten each time.
     */
    private Intent busyIntent;
    private Intent readyIntent;

    /**
     * Only the first call builds the instance; later calls, through either overload, return it and
     * ignore their arguments.
     */
    public static synchronized SelroVexHelper getInstance(Context c) {
        if (instance == null) {
            instance = new SelroVexHelper(c);
        }
        return instance;
    }

    public static synchronized SelroVexHelper getInstance(final Context c, final ExecutorService executorService) {
        if (instance == null) {
            instance = new SelroVexHelper(c,executorService);
        }
        return instance;
    }

    private SelroVexHelper(final Context context) {
        super();
        init(context);
    }


    private SelroVexHelper(final Context context, ExecutorService executorService) {
        super(executorService);
        init(context);
    }


    private synchronized void init(final Context c) {
        this.context = c;

        busyIntent = new Intent("DB_STATUS_BROADCAST");
        busyIntent.putExtra("DB_ADAPTER_EXTRA", "BUSY");

        readyIntent = new Intent("DB_STATUS_BROADCAST");
        readyIntent.putExtra("DB_ADAPTER_EXTRA", "READY");

        // Database setup and module registration happen inside this runnable, so getDatabase and
        // the components are set only once execute has run it.
        execute(new Runnable() {
            @Override
            public void run() {
                setDatabase(DatabaseHelper.getInstance(c));
                registerModules(c);
            }
        });

    }

    private void registerModules(final Context c) {
        addComponent(new BookInstaller(c));
        // Kept in a local so the song module below is built on this component's own schema object.
        DbComponent<SQLiteDatabase> selroVexModule = new BookDatabase(c);
        addComponent(selroVexModule);

        addComponent(new SongModule(selroVexModule.getSchema()));
    }


    /**
     * getDatabase must return a SQLiteManager, or the cast throws ClassCastException.
     */
    public SearchCursorController newCursorLoader(final FragmentActivity fragmentActivity, final int pageSize,  final String table, final String[] projection) {
        return ((SQLiteManager)getDatabase()).newCursorLoader(fragmentActivity,pageSize,table,projection);
    }

    public SqlCursorLoader queryData(final Context context, final String table, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy, final String limit) {
        return ((SQLiteManager)getDatabase()).newQuery(context,table,projection,selection,selectionArgs, orderBy, limit);
    }


    /**
     * BUSY sends busyIntent carrying the inherited message under msg; every other state sends
     * readyIntent, which has no msg extra.
     */
    @Override
    public synchronized void setState(Database.State state) {
        LocalBroadcastManager manager = null;
        if (state == Database.State.BUSY) {
            busyIntent.putExtra("msg", message);
            manager = LocalBroadcastManager.getInstance(context);
            manager.sendBroadcast(busyIntent);
        } else {
            manager = LocalBroadcastManager.getInstance(context);
            manager.sendBroadcast(readyIntent);
        }
    }



}
