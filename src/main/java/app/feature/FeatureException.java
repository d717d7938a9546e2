/*
 * Checked exception raised when stored feature data cannot be read back.
 */
package app.feature;

public class FeatureException extends Exception {
  public FeatureException(String message) {
    super(message);
  }
}
