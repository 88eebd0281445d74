/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package e1;

/** QueryPurchasesParams: a() starts a builder, b(product type), a() builds. */
public class h_2 {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(String productType) {
            return this;
        }

        public h_2 a() {
            return new h_2();
        }
    }
}
