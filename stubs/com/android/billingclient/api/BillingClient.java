/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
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
    private final e1.g_2 purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    BillingClient(e1.g_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static void answerPaidForTesting(boolean answerPaid) {
        paid = answerPaid;
    }

    /** c(context) starts a builder: b() enables pending purchases, d(listener), a() builds. */
    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        private e1.g_2 listener;

        public Builder b() {
            return this;
        }

        public Builder d(e1.g_2 listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** Starts the connection. */
    public void f(final e1.a_2 listener) {
        main.post(() -> listener.a(new BillingResult(0)));
    }

    /** Queries owned purchases: none. */
    public void e(e1.h_2 params, final e1.f_2 listener) {
        main.post(() -> listener.a(new BillingResult(0), new ArrayList<Purchase>()));
    }

    /** Consumes a purchase. */
    public void a(final e1.b_2 params, final e1.c_2 listener) {
        main.post(() -> listener.a(new BillingResult(0), params.token));
    }

    /** Queries product details. */
    public void d(QueryProductDetailsParams params, final e1.e_2 listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> listener.a(new BillingResult(0), details));
    }

    /** Launches the purchase flow; its outcome goes to the purchases listener. */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        final boolean bought = paid;
        final String product = params.products.get(0).details.b();
        main.post(() -> {
            if (bought) {
                purchasesListener.a(new BillingResult(0), Collections.singletonList(new Purchase(Collections.singletonList(product), UUID.randomUUID().toString())));
            } else {
                purchasesListener.a(new BillingResult(1), null);
            }
        });
        return new BillingResult(0);
    }
}
