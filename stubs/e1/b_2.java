/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package e1;

/** ConsumeParams: b() starts a builder, b(token) sets the purchase token, a() builds. */
public class b_2 {
    public final String token;

    b_2(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public b_2 a() {
            return new b_2(token);
        }
    }
}
