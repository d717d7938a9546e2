/*
 * Base for purchasable features: a key that doubles as toString and map key, plus a
 * package-visible state string that subclasses rewrite on purchase events and that table classes
 * read and replace.
 */
package app.feature;

import app.billing.Product.PurchaseState;

public abstract class Feature {
  String state;
  private String key;

  public Feature(String key, String state) {
    this.key = key;
    this.state = state;
  }

  public String getState() {
    return this.state;
  }

  public abstract void onPurchaseStateChanged(PurchaseState state);

  public abstract int getType();

  public abstract boolean isActive();

  @Override
  public String toString() {
    return key;
  }
}
