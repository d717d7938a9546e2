/*
 * Groups the selrovex tables and the v_songs view as listeners of one SQLite schema and adds
 * per-book maintenance. onStatus copies a book's favorites and user identifier rows into temporary
 * tables, deleteBook clears the book from every table, and onClose copies the saved values back
 * onto matching songs and drops the temporary tables. rebuildTags fills the tags table from the
 * songs tags column.
 */
package app.selrovex.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.StringHelper;
import com.dormedex.common.cursor.SQLiteSchema;

import java.util.ArrayList;

/**
 * Schema for the selrovex tables and view. It also saves and restores user data around a book
 * reload.
 */
public class SelroVexModule extends SQLiteSchema{

    protected static final String[] tempTableNames = new String[]{
            "tmp_favs",
            "tmp_attr"
    };

    protected static final String[] tempTableSql = new String[]{
            "CREATE TEMPORARY TABLE tmp_favs AS SELECT bookId, locid, favorite FROM songs WHERE favorite=1 AND bookId=?",
            "CREATE TEMPORARY TABLE tmp_attr AS SELECT bookId, locid, num_id, subId1, subOrigin1, isUserData FROM identifiers WHERE isUserData=1 AND bookId=?"
    };

    /**
     * The first statement's WHERE EXISTS limits the update to songs with a saved favorite; without
     * it every other song would get NULL from the subquery. The second re-adds user identifier
     * rows only where the book still has a song at that bookId and locid, and the unique index on
     * songs (bookId, locid) keeps the join from duplicating rows.
     */
    protected static final String[] restoreSql = new String[]{
            "UPDATE songs SET favorite=(SELECT favorite FROM tmp_favs WHERE songs.bookId=tmp_favs.bookId AND songs.locid=tmp_favs.locid) WHERE EXISTS (SELECT 1 FROM tmp_favs WHERE songs.bookId=tmp_favs.bookId AND songs.locid=tmp_favs.locid);",
            "INSERT INTO identifiers (bookId, locid, num_id, subId1, subOrigin1, isUserData) SELECT tmp_attr.bookId, tmp_attr.locid, num_id, subId1, subOrigin1, isUserData FROM tmp_attr INNER JOIN songs ON tmp_attr.bookId=songs.bookId AND tmp_attr.locid=songs.locid;"
    };

    protected static final String[] deleteSql = new String[]{
            "DELETE FROM gid_crosslink WHERE bookId=?;",
            "DELETE FROM songs WHERE bookId=?;",
            "DELETE FROM identifiers WHERE bookId=?;",
            "DELETE FROM books WHERE bookId=?;",
            "DELETE FROM tags WHERE bookId=?;"
    };

    public SelroVexModule(){
        // v_songs is added after songs and identifiers, the two tables it joins.
        addListener(new BooksTable());
        addListener(new SongsTable());
        addListener(new GidCrosslinkTable());
        addListener(new TagsTable());
        addListener(new IdentifiersTable());

        addListener(new SongsView());
    }

    @Override
    public String getName() {
        return "selrovex";
    }

    /**
     * Existing tags rows for the book are not removed here, so a second call for one book inserts
     * each tag again. E.g. rows "Joy, Peace" and "Peace" split and trim to Joy, Peace, Peace, and
     * each normalized value is inserted once. The list capacity of 500 is only an initial size.
     */
    public static final void rebuildTags(SQLiteDatabase db, String bookId){
        Cursor c = db.rawQuery("SELECT DISTINCT tags FROM songs WHERE bookId=?",new String[]{bookId});
        ArrayList<String> tags = new ArrayList<>(500);
        while(c.moveToNext()){
            String t = c.getString(0);
            if(t==null){
                continue;
            }
            String[] vals = t.split(",");
            int j=0;
            for(;j<vals.length;j++){
                String tag = StringHelper.normalize(vals[j].trim());
                if(!tags.contains(tag)){
                    tags.add(tag);
                }
            }
        }
        c.close();


        ContentValues values = new ContentValues();
        int i=0;
        for(;i<tags.size();i++){
            values.clear();
            values.put("tags",tags.get(i));
            values.put("bookId",bookId);
            db.insert("tags",null,values);
        }
    }

    public static final void deleteBook(SQLiteDatabase db, String bookId){
        for(int i=0;i<deleteSql.length;i++){
            db.execSQL(deleteSql[i],new String[]{bookId});
        }
    }

    @Override
    public void onStatus(SQLiteDatabase db, String bookId) {
        for(int i=0;i<tempTableSql.length;i++){
            db.execSQL(tempTableSql[i],new String[]{bookId});
        }
    }

    public static final void dropTempTables(SQLiteDatabase db){
        for(int i=0;i<tempTableNames.length;i++) {
            db.execSQL("DROP TABLE IF EXISTS " + tempTableNames[i] + ";");
        }
    }

    @Override
    public final void onBeforeUpgrade(SQLiteDatabase db){
        dropTempTables(db);
        super.onBeforeUpgrade(db);
    }

    @Override
    public final void onClose(SQLiteDatabase db) {
        for(int i=0;i<restoreSql.length;i++) {
            db.execSQL(restoreSql[i]);
        }
        dropTempTables(db);
    }
}
