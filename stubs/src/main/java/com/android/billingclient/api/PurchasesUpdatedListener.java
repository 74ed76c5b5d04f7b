// Stand-in for Play Billing's purchase listener: the outcome of a billing flow (purchases null when unpaid).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
