/*
 * Maps rows of a "features" SQLite table to Feature objects: the type column picks the subclass
 * and the state column is passed in as is. A write replaces the row with the same key. The
 * attached schema listener creates the table, drops it on upgrade, and empties it each time the
 * database opens.
 */
package app.feature;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormedex.common.db.SchemaListener;
import com.dormedex.common.cursor.SQLiteSchema;

public class FeatureTable extends SQLiteSchema {
  /**
   * Order matters: readFeature reads _id, type and state by index 0, 1 and 2.
   */
  public static final String[] columns = new String[]{
          "_id",
          "type",
          "state"
  };

  public FeatureTable() {
    this.addListener(new FeatureTableSchema());
  }

  protected Feature readFeature(Context context, Cursor c) throws FeatureException {
    String key = c.getString(0);
    int type = c.getInt(1);
    String state = c.getString(2);

    // Type 1 builds a StandardFeature and type 2 an AlcoholFeature, matching their getType values;
    // any other type returns null.
    switch (type) {
      case 1: {
        return new StandardFeature(key, state);
      }
      case 2: {
        return new AlcoholFeature(key, state);
      }
    }

    return null;
  }

  public void writeFeature(Context context, String key, int type, String state, long purchaseTime, String developerPayload) {
    ContentValues values = new ContentValues();
    values.put("_id", key);
    values.put("type", type);
    values.put("state", state);
    values.put("purchaseTime", purchaseTime);

    // Because replace swaps in a whole new row, leaving the payload out stores NULL for it.
    if (developerPayload != null) {
      values.put("developerPayload", developerPayload);
    }

    this.getDatabase().replace("features", null, values);
  }

  @Override
  public String getName() {
    return "features";
  }

  public static class FeatureTableSchema implements SchemaListener<SQLiteDatabase> {

    @Override
    public String getName() {
      return "features";
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      db.execSQL("DELETE FROM features");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE features(" +
              "_id TEXT PRIMARY KEY, " +
              "type INTEGER, " +
              "state TEXT, " +
              "developerPayload TEXT, " +
              "purchaseTime INTEGER" +
              ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
      dropTable(db);
    }

    public void dropTable(SQLiteDatabase db) {
      db.execSQL("DROP TABLE IF EXISTS features;");
    }
  }
}
