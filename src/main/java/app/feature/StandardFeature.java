/*
 * On/off feature: a PURCHASED event sets the state to "SAPPHIRE" and any other event to "BOMBAY",
 * and only "SAPPHIRE" counts as active. Its stored type is 1.
 */
package app.feature;

import app.billing.Product.PurchaseState;

public class StandardFeature extends Feature {

  public StandardFeature(String key, String state) {
    super(key, state);
  }

  @Override
  public void onPurchaseStateChanged(PurchaseState state) {
    switch (state) {
      case PURCHASED:
        this.state = "SAPPHIRE";
        break;
      default:
        this.state = "BOMBAY";
        break;
    }
  }

  @Override
  public int getType() {
    return 1;
  }

  @Override
  public boolean isActive() {
    return "SAPPHIRE".equals(this.state);
  }
}
