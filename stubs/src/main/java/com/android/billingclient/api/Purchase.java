// Stand-in for Play Billing's Purchase: one paid product (the stand-in answers unpaid, so only tests make one).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
	private final String sku;
	private final String purchaseToken;
	private final String orderId;
	private final long purchaseTime;
	private final String originalJson;

	/**
	 * Unlike the library's Purchase, which is made from the purchase JSON and a signature, this
	 * one writes its JSON from the fields and has no signature.
	 */
	Purchase(String packageName, String sku, String purchaseToken, String orderId, long purchaseTime) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		try {
			originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseState", 0)
					.put("purchaseToken", purchaseToken).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return sku;
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<>(Collections.singletonList(sku));
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
