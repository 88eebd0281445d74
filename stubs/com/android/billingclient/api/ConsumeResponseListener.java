/* Stand-in for Play Billing (not served); it answers unpaid. See README. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
