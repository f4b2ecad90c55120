// Stand-in for the in-app billing library (see IabHelper): the products and purchases that
// an inventory query found, by sku.
package com.pellevex.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The product's details, or null when the store does not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /** The purchase of the product, or null when it was not bought. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
