/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package e1;

/** ConsumeResponseListener. */
public interface c_2 {
    void a(com.android.billingclient.api.BillingResult billingResult, String purchaseToken);
}
