/*
 * Wraps the store's billing service. startCheck connects and records whether billing is supported,
 * and queryInventory and purchase then use that connection. Every purchase, whether the store
 * lists it or checkout returns it, goes through verifiedProduct, which drops it unless
 * PurchaseVerifier accepts its signature and its JSON parses. A checkout spans two calls: purchase
 * stores the request code and callback, and handleActivityResult uses them once. close drops the
 * connection and any pending callback.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import store.billing.StoreBillingService;

/**
 * The app's client of the store's billing service. A purchase that the store reports counts only
 * when PurchaseVerifier accepts its signature.
 */
public class LicenceChecker {
    /**
     * Sent to the purchase callback whenever checkout ends without a verified product, a cancelled
     * checkout included.
     */
    private static final int VERIFICATION_FAILED = -1003;

    public interface LicenceCallback {
        void onResponse(BillingResponse response);
    }

    public interface PurchaseCallback {
        void onPurchase(BillingResponse result, Product product);
    }

    private final Context context;
    private StoreBillingService service;
    /**
     * Set by startCheck and cleared by close; queryInventory throws while it is false.
     */
    private boolean ready;
    /**
     * Kept from purchase until handleActivityResult; a non-null callback means a checkout is
     * waiting for its result.
     */
    private int purchaseRequestCode;
    private PurchaseCallback purchaseCallback;

    public LicenceChecker(Context context) {
        // Holding the application context rather than the given one means the checker never keeps
        // an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Connects to the billing service; the callback runs on the main thread once it answers.
     */
    public void startCheck(final LicenceCallback callback) {
        service = StoreBillingService.connect(context);
        final int response = service.isBillingSupported(context.getPackageName());
        ready = response == StoreBillingService.RESULT_OK;
        // The answer is already known here, but posting it makes the callback run on the main
        // thread after startCheck has returned, so the caller must let the main looper run before
        // it sees the answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new BillingResponse(response, ready ? "Billing is ready"
                        : "Billing is not available (" + response + ")"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the verified purchases; those with a signature that fails are left out.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        if (!isReady()) {
            throw new BillingException(StoreBillingService.RESULT_ITEM_UNAVAILABLE, "Billing is not set up");
        }
        Bundle purchases = service.getPurchases(context.getPackageName());
        int response = purchases.getInt(StoreBillingService.RESPONSE_CODE);
        if (response != StoreBillingService.RESULT_OK) {
            throw new BillingException(response, "The store's purchases could not be read (" + response + ")");
        }
        List<String> data = purchases.getStringArrayList(StoreBillingService.PURCHASE_DATA_LIST);
        List<String> signatures = purchases.getStringArrayList(StoreBillingService.SIGNATURE_LIST);
        Inventory inventory = new Inventory();
        // The two lists are parallel: signature i belongs to purchase data i. An entry that fails
        // verification is skipped silently, not reported.
        for (int i = 0; i < data.size(); i++) {
            Product product = verifiedProduct(data.get(i), signatures.get(i));
            if (product != null) {
                inventory.addPurchase(product);
            }
        }
        return inventory;
    }

    /**
     * Starts the store's checkout; its result comes back through handleActivityResult. When the
     * store answers that nothing can be bought, the callback gets that answer at once.
     */
    public void purchase(Activity activity, String sku, int requestCode, PurchaseCallback callback) {
        Bundle buy = service.getBuyIntent(context.getPackageName(), sku);
        int response = buy.getInt(StoreBillingService.RESPONSE_CODE);
        if (response != StoreBillingService.RESULT_OK) {
            callback.onPurchase(new BillingResponse(response, "The store did not sell " + sku + " (" + response + ")"), null);
            return;
        }
        // These are stored only once the store hands out a buy intent, so a refused SKU returns
        // early and leaves any pending checkout untouched.
        purchaseRequestCode = requestCode;
        purchaseCallback = callback;
        activity.startActivityForResult((Intent) buy.getParcelable(StoreBillingService.BUY_INTENT), requestCode);
    }

    /**
     * Returns false for a result that is not the checkout's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseCallback == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // The callback is cleared before it runs, so a repeated result with the same request code
        // returns false instead of reporting twice.
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        Product product = null;
        // A cancelled checkout or a missing intent leaves product null, and that is reported with
        // the same code as a failed signature.
        if (resultCode == Activity.RESULT_OK && data != null) {
            product = verifiedProduct(data.getStringExtra(StoreBillingService.PURCHASE_DATA),
                    data.getStringExtra(StoreBillingService.SIGNATURE));
        }
        if (product == null) {
            callback.onPurchase(new BillingResponse(VERIFICATION_FAILED, "The purchase was not completed"), null);
        } else {
            callback.onPurchase(new BillingResponse(StoreBillingService.RESULT_OK, "Purchase successful"), product);
        }
        return true;
    }

    /**
     * Returns null when the signature check fails, or when the JSON is malformed or lacks
     * productId. A missing purchaseTime becomes 0, and a missing developerPayload or purchaseToken
     * becomes an empty string.
     */
    private static Product verifiedProduct(String json, String signature) {
        if (!PurchaseVerifier.verifyPurchase(json, signature)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            Product product = new Product(Product.ItemType.ITEM, o.getString("productId"));
            product.purchaseTime = o.optLong("purchaseTime");
            product.developerPayload = o.optString("developerPayload");
            product.token = o.optString("purchaseToken");
            return product;
        } catch (JSONException e) {
            return null;
        }
    }

    public void close() {
        service = null;
        ready = false;
        purchaseCallback = null;
    }
}
