/*
 * Catalog of purchasable SKUs, preloaded at construction with two ITEM-type products; validity
 * checks go straight to the base SkuCatalog.
 */
package app.billing;

public class DefaultSkuCatalog extends SkuCatalog {

    public DefaultSkuCatalog() {
        super();
        addDefaultItems();
    }

    private final void addDefaultItems() {
        addProduct(new Product(Product.ItemType.ITEM, "vat01"));
        addProduct(new Product(Product.ItemType.ITEM, "hrv01"));
    }


    @Override
    public boolean isValidSku(String sku) {
        return super.isValidSku(sku);
    }
}
