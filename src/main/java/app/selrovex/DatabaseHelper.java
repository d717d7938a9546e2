/*
 * Holds a single SQLiteManager for the database file imakonyv.db at schema version 3. It is
 * created on the first getInstance call, so only that call's context is used. defineSchemas
 * registers nothing.
 */
package app.selrovex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.Schema;
import com.dormedex.common.cursor.SQLiteManager;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteManager
{

    private static DatabaseHelper instance;
    public static DatabaseHelper getInstance(Context ctx)
    {
        if(instance == null)
        {
            instance = new DatabaseHelper(ctx);
        }
        return instance;
    }

    private DatabaseHelper(Context ctx)
    {
        super(ctx, "imakonyv.db", 3);
    }

    @Override
    public void defineSchemas(Context ctx, HashMap<String, Schema<SQLiteDatabase>> map)
    {
    }
}
