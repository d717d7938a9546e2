/*
 * Defines v_songs, an inner join of songs and identifiers on bookId and locid that exposes the
 * identifier's _id as _id and the song's _id as song_id. A song with no identifiers row is absent
 * from the view, and a song with several appears once per row.
 */
package app.selrovex.schema;

import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;

public class SongsView implements SchemaListener<SQLiteDatabase> {

    private static final String[] viewNames = {
            "v_songs"
    };
    private static final String[] createViewSql = {
            "CREATE VIEW v_songs AS SELECT identifiers._id AS _id, songs._id AS song_id, songs.bookId AS bookId, songs.locid AS locid, songs.gid AS gid, songs.sectionid AS sectionid, songs.region AS region, songs.title AS title, songs.text AS text, songs.score AS score, songs.mid AS mid, songs.tags AS tags, songs.isPrayer AS isPrayer, songs.favorite AS favorite, identifiers.num_id AS num_id, identifiers.subId1 AS subId1, identifiers.subOrigin1 AS subOrigin1, songs.text_search AS text_search FROM songs INNER JOIN identifiers ON songs.bookId=identifiers.bookId AND songs.locid=identifiers.locid;"
    };


    @Override
    public String getName() {
        return "views";
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(int i=0;i<createViewSql.length;i++) {
            db.execSQL(createViewSql[i]);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        dropTable(db);
    }

    public void dropTable(SQLiteDatabase db) {
        for(int i=0;i<viewNames.length;i++) {
            db.execSQL("DROP VIEW IF EXISTS " + viewNames[i] + ";");
        }
    }
}
