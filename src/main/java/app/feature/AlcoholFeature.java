/*
 * Tracks a numeric level kept in the state string as "ALCOHOL=<n>". Each purchase raises the level
 * by 100 and each refund lowers it by 100, never below zero. The feature counts as active while
 * the level is above zero.
 */
package app.feature;

import app.billing.Product.PurchaseState;

public class AlcoholFeature extends Feature {
  public AlcoholFeature(String key, String state) {
    super(key, state);
  }

  /**
   * Reads the digits after the eight-character prefix, so "ALCOHOL=250" gives 250; a null state
   * gives 0.
   */
  private int parseLevel() {
    int level = 0;
    if (this.state != null) {
      // skips the "ALCOHOL=" prefix
      level = Integer.valueOf(this.state.substring(8));
    }
    return level;
  }

  @Override
  public void onPurchaseStateChanged(PurchaseState state) {
    int level = this.parseLevel();
    switch (state) {
      case PURCHASED:
        // Each purchase adds 100
        level = level + 100;
        this.state = "ALCOHOL=" + level;
        break;
      case REFUNDED:
        // A refund at 50 gives -50, which is clamped to 0.
        level = level - 100;
        level = Math.max(level, 0);
        this.state = "ALCOHOL=" + level;
        break;
      default:
        // Any other event keeps the current level
        this.state = "ALCOHOL=" + level;
        break;
    }
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public boolean isActive() {
    return this.parseLevel() > 0;
  }
}
