/* Stand-in for Play Billing (not served); it answers unpaid. See README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A store with no purchases: every product asked for exists, and the purchase flow ends
 * cancelled, unless a test has called answerPaidForTesting(true).
 */
public class BillingClient {
    private static boolean paid;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public static void answerPaidForTesting(boolean answerPaid) {
        paid = answerPaid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports setup OK on the main looper without connecting, unlike Play Billing, which
     * binds to the Play Store service and can fail.
     */
    public void startConnection(final BillingClientStateListener listener) {
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Owned purchases: none. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>()));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        main.post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }

    /**
     * Every requested ID comes back as a product, while Play Billing returns details only for
     * products set up for the app.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** The purchase flow's outcome goes to the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown; the outcome depends only on the paid flag read at this
        // call.
        final boolean bought = paid;
        final String product = params.productDetailsParamsList.get(0).productDetails.getProductId();
        main.post(() -> {
            if (bought) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(new Purchase(Collections.singletonList(product), UUID.randomUUID().toString())));
            } else {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
