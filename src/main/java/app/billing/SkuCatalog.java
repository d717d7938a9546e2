package app.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products that the app sells, by SKU.
 */
public class SkuCatalog {
    private final Map<String, Product> products = new HashMap<String, Product>();

    public void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    public boolean isValidSku(String sku) {
        return products.containsKey(sku);
    }
}
