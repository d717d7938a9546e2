/*
 * Creates, empties and drops the songs table, which holds each song's text and metadata for a book
 * along with its tags string and favorite flag. onCreate builds the table before its indexes,
 * since each index names it.
 */
package app.selrovex.schema;

import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;

public class SongsTable implements SchemaListener<SQLiteDatabase> {

    private static final String[] tableNames = {
            "songs"
    };
    private static final String[] createSql = {
            "CREATE TABLE songs (_id integer primary key autoincrement, bookId text not null, locid integer not null, gid integer, sectionid integer not null, region text, title text, text text not null, score text, mid text, tags text, weight integer not null default 0, loc_lnk text, isPrayer integer default 0, rating integer default 3, favorite integer default 0, text_search text);"
    };
    /**
     * song_un_indx allows a book only one song per locid; the restore in SelroVexModule and the
     * v_songs join match songs on that pair.
     */
    private static final String[] indexSql = {
            "CREATE INDEX song_bookid_indx ON songs (bookId)",
            "CREATE INDEX song_locid_indx ON songs (locid)",
            "CREATE UNIQUE INDEX song_un_indx ON songs (bookId,locid)",
            "CREATE INDEX song_gid_indx ON songs (gid)",
            "CREATE INDEX song_fav_indx ON songs (favorite)"
    };



    @Override
    public String getName() {
        return tableNames[0];
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        for(String s:tableNames){
            db.execSQL("DELETE FROM " + s);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(int i=0;i<createSql.length;i++) {
            System.out.println(createSql[i]);
            db.execSQL(createSql[i]);
        }

        for(int i=0;i<indexSql.length;i++) {
            db.execSQL(indexSql[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        dropTable(db);
    }

    public void dropTable(SQLiteDatabase db) {
        for(String s:tableNames){
            db.execSQL("DROP TABLE IF EXISTS " + s);
        }
    }
}
