/* Stand-in for Play Billing (not served); it answers unpaid. See README. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
