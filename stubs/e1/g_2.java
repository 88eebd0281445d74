/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package e1;

/** PurchasesUpdatedListener. */
public interface g_2 {
    void a(com.android.billingclient.api.BillingResult billingResult, java.util.List<com.android.billingclient.api.Purchase> list);
}
