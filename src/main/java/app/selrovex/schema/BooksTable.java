/*
 * Creates, empties and drops the books table, one row per book with its id, title, country,
 * language, optional icon, version and description. Each callback loops over its array, so
 * statements run in array order.
 */
package app.selrovex.schema;

import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;

public class BooksTable implements SchemaListener<SQLiteDatabase> {

    private static final String[] tableNames = {
            "books"
    };
    private static final String[] createSql = {
            "CREATE TABLE books (_id integer primary key autoincrement, bookId text not null, title text not null, country text not null, language text not null, icon text, version integer not null, description text not null);"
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
