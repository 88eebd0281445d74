/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package com.android.billingclient.api;

/** b() is the response code: 0 OK, 1 user cancelled, 7 item already owned. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
