package app.lightning;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

public class BillingManager implements e1.g_2 {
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
			if (activity instanceof PurchaseListener)
				this.listener = (PurchaseListener)activity;
			billingClient = BillingClient.c(activity)
					.b()
					.d(this)
					.a();

			startConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startConnection() {
		billingClient.f(new e1.a_2() {
			@Override
			public void a(BillingResult billingResult) {
				if (billingResult.b() ==  0) {
					// The BillingClient is ready. You can query purchases here.
					queryPurchases();
				}
			}
			@Override
			public void b() {
				try {
					retryConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static synchronized BillingManager getInstance(Activity activity, String productId) {
		if (instance == null) {
			instance = new BillingManager(activity, productId);
		}

		return instance;
	}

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
			e1.h_2 queryPurchasesParams =
					e1.h_2.a()
					.b("inapp")
					.a();

			billingClient.e(queryPurchasesParams, new e1.f_2() {
				@Override
				public void a(BillingResult billingResult, List<Purchase> list) {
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
	public void a(BillingResult billingResult, List<Purchase> list) {
		try {
			if (billingResult.b() == 0 && list != null) {
				for (Purchase purchase : list) {
					consumePurchase(purchase);

					for (String sku : purchase.b()) {
						if (sku.contains(productId))
							listener.onPurchased();
					}
				}
			} else if (billingResult.b()  == 7) {

				if (list != null) {
					for (Purchase purchase : list)
						consumePurchase(purchase);
				} else {
					e1.h_2 queryPurchasesParams =
							e1.h_2.a()
									.b("inapp")
									.a();

					billingClient.e(queryPurchasesParams, new e1.f_2() {
						@Override
						public void a(BillingResult billingResult, List<Purchase> list) {
							if (list.size() > 0) {
								for(Purchase purchase : list)
									consumePurchase(purchase);
							}
						}
					});
				}
			} else {
				listener.onNotPurchased();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void consumePurchase(Purchase purchase) {
		try {
			e1.b_2 consumeParams =
					e1.b_2.b()
							.b(purchase.c())
							.a();

			e1.c_2 listener = new e1.c_2() {
				@Override
				public void a(BillingResult billingResult, String purchaseToken) {

				}
			};

			billingClient.a(consumeParams, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchPurchaseFlow() {
		try {
			a3.c_2<QueryProductDetailsParams.Product> products =
					a3.c_2.l(
							QueryProductDetailsParams.Product.a()
									.b(productId)
									.c("inapp")
									.a()
					);

			QueryProductDetailsParams params = QueryProductDetailsParams.a()
					.b(products)
					.a();

			billingClient.d(params, new e1.e_2() {
				@Override
				public void a(BillingResult billingResult, List<ProductDetails> list) {
					try {
						if (list != null && list.size() > 0) {
							for (ProductDetails product : list) {
								if (product.b().contains(productId)) {
									a3.c_2<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = a3.c_2.l(
											BillingFlowParams.ProductDetailsParams.a()
													.b(product)
													.a()
									);

									// Launch the billing flow
									BillingFlowParams billingFlowParams = BillingFlowParams.a()
											.b(productDetailsParamsList)
											.a();

									billingClient.b(BillingManager.this.activity, billingFlowParams);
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

	public void setPurchaseListener(PurchaseListener listener) {
		this.listener = listener;
	}
}
