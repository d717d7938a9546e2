package app.billing;

/**
 * A response code of the store's billing service (0 is success) with a message to show.
 */
public class BillingResponse {
    private final int response;
    private final String message;

    public BillingResponse(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isError() {
        return response != 0;
    }

    public String getMessage() {
        return message;
    }
}
