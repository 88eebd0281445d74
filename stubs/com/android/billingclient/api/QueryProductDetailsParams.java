/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    /** a() starts a builder: b(products), a() builds. */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        Product(String productId) {
            this.productId = productId;
        }

        /** a() starts a builder: b(product id), c(product type), a() builds. */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                return this;
            }

            public Product a() {
                return new Product(productId);
            }
        }
    }
}
