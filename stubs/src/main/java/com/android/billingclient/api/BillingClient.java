// Stand-in for the Play Billing service that answers every purchase as unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private static final String TAG = "BillingClient";
	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public interface BillingResponseCode {
		int SERVICE_TIMEOUT = -3;
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Does nothing here, and build() does not need it, while the library's build() throws when
		 * pending purchases were not enabled.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			if (listener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			return new BillingClient(listener);
		}
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(new Runnable() {
			public void run() {
				stateListener.onBillingSetupFinished(ok());
			}
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> list = new ArrayList<>();
		for (String sku : params.skus) {
			// Each id gets a made-up product with a fixed title, price and description, whatever
			// the type; Play is never asked.
			list.add(new SkuDetails(sku, "VIP会员 (" + sku + ")", "￥30.00", "31天VIP会员"));
		}
		main.post(new Runnable() {
			public void run() {
				responseListener.onSkuDetailsResponse(ok(), list);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		Log.i(TAG, "launchBillingFlow " + params.skuDetails.getSku() + ": unpaid");
		main.post(new Runnable() {
			public void run() {
				// No purchase screen opens: the listener hears USER_CANCELED with null purchases,
				// though the call itself returns OK.
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
			}
		});
		return ok();
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		main.post(new Runnable() {
			public void run() {
				// Answers OK whatever the token.
				responseListener.onAcknowledgePurchaseResponse(ok());
			}
		});
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		main.post(new Runnable() {
			public void run() {
				responseListener.onConsumeResponse(ok(), params.purchaseToken);
			}
		});
	}
}
