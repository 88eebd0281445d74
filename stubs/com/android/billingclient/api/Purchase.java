/* Stand-in for Play Billing (not served); it answers unpaid. See README. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> products;
    private final String purchaseToken;

    Purchase(List<String> products, String purchaseToken) {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
