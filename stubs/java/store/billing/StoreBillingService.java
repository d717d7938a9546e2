package store.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service, which can't be had here; LicenceChecker connects
 * to it in the store's place. It answers unpaid: billing is supported, the purchases it reports are
 * only those that a test's own addPurchase call gave it, and every purchase flow ends without a
 * purchase (item unavailable).
 */
public class StoreBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    /** Purchases as JSON (productId, purchaseTime, developerPayload, purchaseToken), each with its signature. */
    public static final String PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
    public static final String SIGNATURE_LIST = "SIGNATURE_LIST";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";
    public static final String SIGNATURE = "SIGNATURE";

    private static final ArrayList<String> purchases = new ArrayList<String>();
    private static final ArrayList<String> signatures = new ArrayList<String>();

    public static StoreBillingService connect(Context context) {
        return new StoreBillingService();
    }

    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    public Bundle getPurchases(String packageName) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        synchronized (purchases) {
            bundle.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<String>(purchases));
            bundle.putStringArrayList(SIGNATURE_LIST, new ArrayList<String>(signatures));
        }
        return bundle;
    }

    /**
     * A store would answer with BUY_INTENT, the checkout to start for a result; this one sells
     * nothing.
     */
    public Bundle getBuyIntent(String packageName, String sku) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        return bundle;
    }

    /** For tests only: the store reports this purchase from now on. */
    public static void addPurchase(String purchaseJson, String signature) {
        synchronized (purchases) {
            purchases.add(purchaseJson);
            signatures.add(signature);
        }
    }

    /** For tests only. */
    public static void clearPurchases() {
        synchronized (purchases) {
            purchases.clear();
            signatures.clear();
        }
    }
}
