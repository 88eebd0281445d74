/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package e1;

/** BillingClientStateListener: a(result) when set up, b() when disconnected. */
public interface a_2 {
    void a(com.android.billingclient.api.BillingResult billingResult);
    void b();
}
