// Stand-in for the in-app billing library (see IabHelper): a product the store lists.
package com.pellevex.billing;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
