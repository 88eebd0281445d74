/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package com.android.billingclient.api;

/** b() is the product id. */
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String b() {
        return productId;
    }
}
