/*
 * Wraps the feature table so the state column passes through TokenCodec: it is encoded before each
 * write and decoded after each read. A failed decode is reported as a FeatureException.
 */
package app.feature;

import android.content.Context;
import android.database.Cursor;

import app.crypto.TokenCodec;

public class SecureFeatureTable extends FeatureTable {

  @Override
  protected Feature readFeature(Context context, Cursor c) throws FeatureException {
    Feature feature = super.readFeature(context, c);

    if ((feature != null) && (feature.state != null)) {
      // A null state is left as is and not decoded.
      String s = TokenCodec.decode(context, feature.state);
      if (s == null) {
        throw new FeatureException("DB is in inconsistent state");
      }

      feature.state = s;
    }

    return feature;
  }

  @Override
  public void writeFeature(Context context, String key, int type, String state, long purchaseTime, String developerPayload) {
    state = TokenCodec.encode(context, state);
    super.writeFeature(context, key, type, state, purchaseTime, developerPayload);
  }
}
