/*
 * Holds purchases that passed verification, keyed by SKU in the order they were added;
 * LicenceChecker.queryInventory fills it and callers read it afterwards.
 */
package app.billing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The verified purchases that the store reported, by SKU.
 */
public class Inventory {
    private final Map<String, Product> purchases = new LinkedHashMap<String, Product>();

    /**
     * A second purchase with the same SKU replaces the first but keeps the first one's place in
     * the order.
     */
    void addPurchase(Product product) {
        purchases.put(product.getSku(), product);
    }

    public Collection<Product> getProducts() {
        return purchases.values();
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
