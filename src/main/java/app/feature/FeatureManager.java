/*
 * Keeps an in-memory map from feature key to Feature, mirrored in the SecureFeatureTable passed to
 * the base component. When an open is requested, every stored row is read back into the map.
 * Purchase events go through updateFeatureState, which creates a StandardFeature for an unknown
 * key, lets the feature rewrite its state, then writes the row back with its type, state, time and
 * payload. Inventory products and a default feature are added by marking them PURCHASED.
 */
package app.feature;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import app.billing.Inventory;
import app.billing.Product;
import app.billing.Product.PurchaseState;
import app.billing.SkuCatalog;

import com.dormedex.common.db.DbComponent;

import java.util.HashMap;
import java.util.Map;

public class FeatureManager extends DbComponent<SQLiteDatabase> {
  public static final Boolean DEBUG = false;
  private static String tag = "FeatureManager";
  protected Context context;
  protected Map<String, Feature> features;
  protected SkuCatalog catalog;

  public FeatureManager(Context context) {
    super(new SecureFeatureTable());
    this.context = context;
    features = new HashMap<String, Feature>();
  }

  /**
   * Throws on the thread of the main looper.
   */
  public static void throwIfOnMainThread() {
    if (isOnMainThread()) {
      throw new RuntimeException("Long operation on main thread");
    }
  }

  public static boolean isOnMainThread() {
    // A thread without a looper has a null myLooper, so it never counts as the main thread.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Rebuilds the map from the table. Rows whose type readFeature does not map give null and are
   * skipped, and a null cursor leaves the existing map untouched.
   */
  private void loadFeatures() throws FeatureException {
    Cursor cursor = schema.getDatabase().query("features", FeatureTable.columns, null, null, null,
            null, null);

    if (cursor == null) {
      return;
    }

    this.features.clear();
    while (cursor.moveToNext()) {
      // The schema is the SecureFeatureTable from the constructor, so this read decodes each state
      // and throws FeatureException on one it cannot decode.
      Feature feature = ((FeatureTable) schema).readFeature(this.context, cursor);
      if (feature != null) {
        this.features.put(feature.toString(), feature);
      }
    }

    cursor.close();
  }

  @Override
  public void onStateChange(SQLiteDatabase db) {
    onInitialized();
  }

  protected void onInitialized() {
  }

  public void addInventoryFeatures(Inventory inventory) {
    com.dormedex.common.Utils.checkContext(context);
    getSchema().notifyOpened();

    for (Product product : inventory.getProducts()) {
      // The developer payload is only the initial state; the PURCHASED update below replaces it.
      Feature feature = new StandardFeature(product.getSku(), product.getDeveloperPayload());
      features.put(feature.toString(), feature);
      updateFeatureState(feature.toString(), PurchaseState.PURCHASED, System.currentTimeMillis(), "default feature");
    }
  }

  public void addDefaultFeature(String defaultFeature) {
    Feature feature = new StandardFeature(defaultFeature, "default feature");
    features.put(feature.toString(), feature);
    updateFeatureState(feature.toString(), PurchaseState.PURCHASED, System.currentTimeMillis(), "default feature");
  }

  public void updateFeatureState(String feature, PurchaseState state, long purchaseTime, String developerPayload) {
    Feature feat = getFeature(feature);

    if (feat == null) {
      // An unknown key is registered as a standard feature with an empty state before the event is
      // applied.
      feat = new StandardFeature(feature, "");
      features.put(feat.toString(), feat);
    }
    if (feat != null) {
      if (DEBUG) {
        Log.d(tag, "Updating state for feature: " + feature + ", new state:" + state);
      }
      feat.onPurchaseStateChanged(state);
      ((SecureFeatureTable) schema).writeFeature(this.context, feat.toString(), feat.getType(), feat.getState(), purchaseTime, developerPayload);
    }
  }

  public void setCatalog(SkuCatalog catalog) {
    this.catalog = catalog;
  }

  public Feature getFeature(String v) {
    return this.features.get(v);
  }

  @Override
  public String getComponentName() {
    return "FeatureModule";
  }

  @Override
  public void onOpenRequested() {
    super.onOpenRequested();

    try {
      this.loadFeatures();
    } catch (FeatureException e) {
      e.printStackTrace();
    }
  }
}
