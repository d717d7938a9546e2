/*
 * Describes a store item by type and SKU. LicenceChecker fills in the package-private purchase
 * fields once a purchase's signature and JSON are accepted; until then they keep their default
 * values of null and 0.
 */
package app.billing;

/**
 * An item of the store's catalog, and once bought, the purchase of it.
 */
public class Product {
    public enum ItemType { ITEM }

    public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

    private final ItemType type;
    private final String sku;
    String developerPayload;
    long purchaseTime;
    String token;

    public Product(ItemType type, String sku) {
        this.type = type;
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }
}
