/*
 * Checked exception for billing failures; every constructor chains into the last one, which builds
 * the exception from the BillingResponse's message plus an optional cause.
 */
package app.billing;

public class BillingException extends Exception {
 public BillingException(int response, String message) {
     this(new BillingResponse(response, message));
 }

 public BillingException(int response, String message, Exception cause) {
     this(new BillingResponse(response, message), cause);
    }

 public BillingException(BillingResponse r) {
     this (r, null);
    }

 public BillingException(BillingResponse r, Exception cause) {
     super(r.getMessage(), cause);
    }
}
