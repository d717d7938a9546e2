/*
 * Song-level reads and writes on the database of a shared schema. The two query methods return
 * SqlCursorLoaders over v_songs and tags, and setFavorite writes the favorite flag to songs.
 * setManager refuses a manager that lacks the component named SelroVexModule.
 */
package app.selrovex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.DatabaseManager;
import com.dormedex.common.db.DbComponent;
import com.dormedex.common.db.Schema;
import com.dormedex.common.cursor.SqlCursorLoader;

/**
 * Favorites and tag queries over the selrovex schema. Rows are read through the v_songs view or
 * the tags table.
 */
public class SongModule extends DbComponent<SQLiteDatabase> {

    public SongModule(Schema<SQLiteDatabase> schema) {
        super(schema);
    }



    public SqlCursorLoader querySongs(final Context context, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy, final String limit) {
        return new SqlCursorLoader(context,"v_songs",projection,selection,selectionArgs,orderBy,limit,schema.getDatabase());
    }




    /**
     * super.setManager runs before the check, and the named component must already be registered
     * when this is called.
     */
    @Override
    public void setManager(DatabaseManager<SQLiteDatabase> manager) {
        super.setManager(manager);

        // Throws if no component named "SelroVexModule" is registered with the manager.
        if(manager.getComponent("SelroVexModule")==null){
            throw new RuntimeException("SelroVexModule not registered");
        }
    }


    /**
     * rowId is a songs._id when source is songs; for identifiers or v_songs it is a v_songs._id,
     * that is an identifiers._id, which is looked up to its song_id and passed back through the
     * songs branch. Any other source changes nothing. E.g. setFavorite("v_songs", 7, true) reads
     * song_id 42 from view row 7, then sets favorite on songs row 42.
     */
    public void setFavorite(String source, long rowId, boolean fav){
        if("songs".equals(source)){
            ContentValues values = new ContentValues();
            // The boolean is stored as 1 or 0, matching the favorite=1 filter used when favorites
            // are saved.
            values.put("favorite",fav);
            schema.getDatabase().update("songs", values, "_id=?", new String[]{String.valueOf(rowId)});
        }else if ("identifiers".compareTo(source)==0 || "v_songs".compareTo(source)==0) {
            Cursor cursor = schema.getDatabase().query("v_songs", new String[]{"_id", "song_id"}, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
            // No matching view row, as for an identifier with no song, leaves everything
            // unchanged.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                setFavorite("songs", cursor.getLong(1), fav);
            }
            cursor.close();
        }

    }

    @Override
    public String getComponentName() {
        return "SongModule";
    }

    public SqlCursorLoader queryTags(final Context context, final String[] projection, final String selection, final String[] selectionArgs, final String orderBy, final String limit) {
        return new SqlCursorLoader(context,"tags",projection,selection,selectionArgs, orderBy, limit,schema.getDatabase());
    }
}
