/*
 * Handles a single Google Play in-app product. The constructor builds a BillingClient with pending
 * purchases enabled and starts connecting. When setup succeeds, owned INAPP purchases are queried
 * and each one is consumed. launchPurchaseFlow looks up the product details, then opens the Play
 * purchase screen. Results come back through onPurchasesUpdated, which consumes them and notifies
 * the PurchaseListener. Every purchase is consumed, so the product can be bought again. Failures
 * throughout are only printed.
 */
package app.lightning;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
	private BillingClient billingClient;
	private PurchaseListener listener;
	private Activity activity;
	private static BillingManager instance;
	private String productId;

	public interface PurchaseListener {
		void onPurchased();
		void onNotPurchased();
	}

	private BillingManager(Activity activity, String productId) {
		this.activity = activity;
		this.productId = productId;

		try {
			// If the activity does not implement PurchaseListener, listener stays null. In that
			// case setPurchaseListener must be called before any purchase result arrives, because
			// onPurchasesUpdated calls the listener without a null check.
			if (activity instanceof PurchaseListener)
				this.listener = (PurchaseListener)activity;
			// setListener(this) sends every purchase result to onPurchasesUpdated.
			billingClient = BillingClient.newBuilder(activity)
					.enablePendingPurchases()
					.setListener(this)
					.build();

			// Connecting is asynchronous; purchase queries run only from the setup callback.
			startConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startConnection() {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// A setup result other than OK does nothing and triggers no retry; only a service
				// disconnect schedules a reconnect.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					queryPurchases();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				try {
					retryConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The first call fixes the activity and productId. Later calls get that same instance back,
	 * and their arguments are ignored.
	 */
	public static synchronized BillingManager getInstance(Activity activity, String productId) {
		if (instance == null) {
			instance = new BillingManager(activity, productId);
		}

		return instance;
	}

	/**
	 * Reconnects on the main looper after 2000 ms. Each disconnect schedules another attempt, with
	 * no limit on the number of attempts.
	 */
	private void retryConnection() {
		new Handler(Looper.getMainLooper()).postDelayed(
			new Runnable() {
				public void run() {
					try {
						startConnection();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},
			2000);
	}

	private void queryPurchases() {
		try {
			QueryPurchasesParams queryPurchasesParams =
					QueryPurchasesParams.newBuilder()
					.setProductType(BillingClient.ProductType.INAPP)
					.build();

			billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
					// list is used without a null check; an empty list does nothing.
					if (list.size() > 0) {
						for(Purchase purchase : list)
							consumePurchase(purchase);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		try {
			// Each purchase is consumed, then each of its product ids is tested with contains. For
			// example, productId "pro" also matches "pro_upgrade". One purchase with two matching
			// ids calls onPurchased twice.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
				for (Purchase purchase : list) {
					consumePurchase(purchase);

					for (String sku : purchase.getProducts()) {
						if (sku.contains(productId))
							listener.onPurchased();
					}
				}
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

				// An already-owned item is consumed so that it can be bought again. If the result
				// has no list, owned purchases are fetched first. Neither path calls the listener.
				if (list != null) {
					for (Purchase purchase : list)
						consumePurchase(purchase);
				} else {
					QueryPurchasesParams queryPurchasesParams =
							QueryPurchasesParams.newBuilder()
									.setProductType(BillingClient.ProductType.INAPP)
									.build();

					billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
							if (list.size() > 0) {
								for(Purchase purchase : list)
									consumePurchase(purchase);
							}
						}
					});
				}
			} else {
				// Every other response code, including a user cancel, is reported as
				// onNotPurchased.
				listener.onNotPurchased();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes using the purchase token; the result of the consume call is ignored.
	 */
	void consumePurchase(Purchase purchase) {
		try {
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			// This local variable hides the listener field inside this method.
			ConsumeResponseListener listener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

				}
			};

			billingClient.consumeAsync(consumeParams, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchPurchaseFlow() {
		try {
			ImmutableList<QueryProductDetailsParams.Product> products =
					ImmutableList.of(
							QueryProductDetailsParams.Product.newBuilder()
									.setProductId(productId)
									.setProductType(BillingClient.ProductType.INAPP)
									.build()
					);

			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
					.setProductList(products)
					.build();

			// The product lookup is asynchronous; the purchase screen opens from this callback
			// once the details arrive.
			billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
					try {
						if (list != null && list.size() > 0) {
							for (ProductDetails product : list) {
								if (product.getProductId().contains(productId)) {
									ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
											BillingFlowParams.ProductDetailsParams.newBuilder()
													.setProductDetails(product)
													.build()
									);

									// Launch the billing flow
									BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
											.setProductDetailsParamsList(productDetailsParamsList)
											.build();

									// Opens the purchase screen over the activity stored at
									// construction, even if a different activity is in front now.
									// The break stops after the first product whose id contains
									// productId.
									billingClient.launchBillingFlow(BillingManager.this.activity, billingFlowParams);
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces whatever listener was set by the constructor or by an earlier call.
	 */
	public void setPurchaseListener(PurchaseListener listener) {
		this.listener = listener;
	}
}
