/*
 * Shows the user's membership status and sells the VIP products through Play Billing. Product rows
 * first come from the local cache as disabled buttons, then are rebuilt as buyable buttons once
 * billing connects and the store returns live details. A purchase update stores each purchase with
 * verified "0", asks the server to verify it on a background thread, and then handles the answer
 * on the UI thread. On a positive answer the activity marks the purchase "1", copies the new type
 * and expiry into the app state and the login table, and acknowledges the purchase.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.GPayProductDataDAO;
import com.obtavo.zainaerne.dao.GPayVerifyDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.GPayProductData;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Membership: the user's type and expiry and the VIP products (cached in t_gpayproduct), bought
 * through Play Billing. A paid purchase is kept in t_gpayverifydata (verified "0", then "1"),
 * verified by the server (/cell/verifypurchase/), and makes the user VIP in LocApplication and t_login.
 */
public class MyPaymentActivity extends Activity implements PurchasesUpdatedListener {
	private static final String TAG = "MyPaymentActivity";
	/**
	 * Product ids used both for the cache lookups in onCreate and for the store query; currently a
	 * single in-app product.
	 */
	private static final List<String> PRODUCTS = Collections.singletonList("vip_month");

	private LocApplication myApp;
	private BillingClient billingClient;
	private GPayProductDataDAO productDAO;
	private GPayVerifyDataDAO verifyDAO;
	private LinearLayout productsView;
	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ui_pay_title);
		setContentView(R.layout.ui_payment);
		myApp = (LocApplication) getApplication();
		// Both DAOs are opened once here and used for the activity's lifetime by the query and
		// purchase callbacks.
		productDAO = new GPayProductDataDAO(this).open();
		verifyDAO = new GPayVerifyDataDAO(this).open();
		productsView = (LinearLayout) findViewById(R.id.ui_pay_products);
		messageView = (TextView) findViewById(R.id.ui_pay_message);
		showStatus();
		// Cached rows are added with null details, so they show title and price but stay disabled
		// until the store answers.
		for (String pid : PRODUCTS) {
			GPayProductData p = productDAO.getGPayProductDBData(pid);
			if (p != null)
				addProduct(pid, p.getTitle(), p.getPrice(), null);
		}
		// The listener is this activity, so every purchase result arrives in onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				Log.i(TAG, "billing setup " + result.getResponseCode());
				// Products are queried only after a successful setup; otherwise the disabled
				// cached rows remain.
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
					queryProducts();
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.i(TAG, "billing disconnected");
			}
		});
	}

	private void showStatus() {
		String type = myApp.getUserType();
		// VIP and SVIP get their own labels, any type ending in "Expired" gets the expired label,
		// and anything else, including null, counts as an ordinary user.
		String name = "VIP".equals(type) ? "VIP会员" : "SVIP".equals(type) ? "SVIP会员"
				: type != null && type.endsWith("Expired") ? "会员已过期" : "普通用户";
		((TextView) findViewById(R.id.ui_pay_usertype)).setText("会员类型：" + name);
		((TextView) findViewById(R.id.ui_pay_expire)).setText("到期时间："
				+ (myApp.getExpireTime() > 0 ? Util.timestamp2Text(myApp.getExpireTime()) : "无"));
	}

	private void queryProducts() {
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(PRODUCTS)
				.setType(BillingClient.SkuType.INAPP).build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
				// On an error or a null list the cached rows stay as they are.
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null)
					return;
				// The cached rows are removed first, so each product appears once, now with its
				// store details.
				productsView.removeAllViews();
				for (SkuDetails d : list) {
					// The cache is refreshed so the next opening shows the current title and price
					// before the store answers.
					productDAO.updateGPayProduct(d.getSku(), d.getPrice(), null, d.getTitle(), null, d.getDescription());
					addProduct(d.getSku(), d.getTitle(), d.getPrice(), d);
				}
			}
		});
	}

	/** A product row; it can be bought once the store's details are known. */
	private void addProduct(String pid, String title, String price, final SkuDetails details) {
		Button b = new Button(this);
		b.setText(title + "  " + price);
		b.setTag(pid);
		// A disabled button takes no clicks, so buy is only reached with non-null details.
		b.setEnabled(details != null);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(details);
			}
		});
		productsView.addView(b);
	}

	private void buy(SkuDetails details) {
		// Purchases are verified under the username, so a missing or anonymous user is stopped
		// before the billing flow starts.
		if (myApp.getUsername() == null || myApp.getUsername().equals("anonymous")) {
			BamToast.show(getApplicationContext(), "请先登录", 11);
			return;
		}
		Log.i(TAG, "buy " + details.getSku());
		billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build());
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		Log.i(TAG, "onPurchasesUpdated " + result.getResponseCode());
		// Any non-OK code, a cancelled purchase included, ends here with no record written.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			messageView.setText("支付未完成，您仍是普通用户");
			BamToast.show(getApplicationContext(), "支付未完成", 4);
			return;
		}
		for (final Purchase p : purchases) {
			// The purchase is recorded as unverified before the network call, so it stays on file
			// if verification fails.
			verifyDAO.updateGPayVerify(p.getSku(), p.getOriginalJson(), p.getPurchaseToken(), "0");
			// The username is captured now, so the verification and the login-table update use the
			// user who bought.
			final String username = myApp.getUsername();
			// The server call runs off the UI thread; onVerified is posted back because it updates
			// views.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final JSONObject o = verify(username, p);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onVerified(username, p, o);
						}
					});
				}
			}).start();
		}
	}

	/** POSTs /cell/verifypurchase/; the answer when its retcode is OK, else null. */
	private static JSONObject verify(String username, Purchase p) {
		try {
			// Any exception while fetching or parsing the answer falls into the catch and yields
			// null.
			JSONObject o = new JSONObject(NetDBHandlerThread.http("/cell/verifypurchase/", "username", username,
					"productId", p.getSku(), "purchaseToken", p.getPurchaseToken(), "orderId", p.getOrderId()));
			return "OK".equals(o.optString("retcode")) ? o : null;
		} catch (Exception e) {
			Log.i(TAG, "verify failed: " + e);
			return null;
		}
	}

	private void onVerified(String username, Purchase p, JSONObject o) {
		if (o == null) {
			messageView.setText("购买验证失败，请稍后重试");
			BamToast.show(getApplicationContext(), "购买验证失败", 4);
			return;
		}
		// A missing userType defaults to VIP, and a missing expireTime becomes 0.
		String userType = o.optString("userType", "VIP");
		int expireTime = o.optInt("expireTime");
		verifyDAO.updateGPayVerify(p.getSku(), "1");
		myApp.setUserType(userType);
		myApp.setExpireTime(expireTime);
		myApp.setPaidChannel("googleplay");
		myApp.setPaidProduct(p.getSku());
		// The login table mirrors the app state, so storedLogin restores the membership on the
		// next start.
		MyLoginDataDAO login = new MyLoginDataDAO(this).open();
		login.updateUserType(username, userType);
		login.updateExpireTime(username, expireTime);
		login.updatePaidChannel(username, "googleplay");
		login.updatePaidProduct(username, p.getSku());
		// The purchase is acknowledged only after the server has verified it; the result is only
		// logged.
		billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
				new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult result) {
						Log.i(TAG, "acknowledged " + result.getResponseCode());
					}
				});
		showStatus();
		messageView.setText("");
		BamToast.show(getApplicationContext(), "支付成功，您已成为VIP会员", 8);
	}
}
