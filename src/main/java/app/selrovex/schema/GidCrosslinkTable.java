/*
 * Creates, empties and drops gid_crosslink, whose rows tie a book id to a gid and a locid, either
 * of which may be null.
 */
package app.selrovex.schema;

import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;

public class GidCrosslinkTable implements SchemaListener<SQLiteDatabase> {

    private static final String[] tableNames = {
            "gid_crosslink"
    };
    private static final String[] createSql = {
            "CREATE TABLE gid_crosslink (_id integer primary key autoincrement, gid integer null, bookId text not null, locid integer null);"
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
        for(int i=0;i<tableNames.length;i++) {
            db.execSQL("DROP TABLE IF EXISTS " + tableNames[i] + ";");
        }
    }
}
