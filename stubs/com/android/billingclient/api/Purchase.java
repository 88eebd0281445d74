/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package com.android.billingclient.api;

import java.util.List;

/** b() lists the purchased product ids, c() is the purchase token. */
public class Purchase {
    private final List<String> products;
    private final String token;

    Purchase(List<String> products, String token) {
        this.products = products;
        this.token = token;
    }

    public List<String> b() {
        return products;
    }

    public String c() {
        return token;
    }
}
