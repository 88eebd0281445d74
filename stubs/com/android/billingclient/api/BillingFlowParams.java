/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> products;

    BillingFlowParams(List<ProductDetailsParams> products) {
        this.products = products;
    }

    /** a() starts a builder: b(product details params), a() builds. */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> products;

        public Builder b(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(products);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails details;

        ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        /** a() starts a builder: b(product details), a() builds. */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails details;

            public Builder b(ProductDetails details) {
                this.details = details;
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams(details);
            }
        }
    }
}
