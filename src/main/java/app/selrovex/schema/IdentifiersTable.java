/*
 * Creates, empties and drops identifiers, which gives a song, keyed by bookId and locid, a numeric
 * id plus an optional sub identifier and origin.
 */
package app.selrovex.schema;

import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;

public class IdentifiersTable implements SchemaListener<SQLiteDatabase> {

    private static final String[] tableNames = {
            "identifiers"
    };
    /**
     * isUserData defaults to 0; rows set to 1 are the ones SelroVexModule copies out before a book
     * reload and inserts again afterwards.
     */
    private static final String[] createSql = {
            "CREATE TABLE identifiers (_id integer primary key autoincrement, bookId text not null, locid integer not null, num_id integer not null, subId1 text, subOrigin1 text, isUserData integer default 0);"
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
            db.execSQL(createSql[i]);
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
