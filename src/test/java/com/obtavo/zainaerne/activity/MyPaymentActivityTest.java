/*
 * Drives the membership purchase screen for a freshly signed-up, logged-in user. It checks how
 * each purchase outcome lands in the app state, in the server's user record and in the local
 * tables. screen(...) signs up, logs in, waits for the login and builds the activity, then hands
 * back its first product button. untilToast(...) and paid(...) push a purchase result through and
 * wait for the toast that closes each step. The last test checks the expiry notices that starting
 * the app shows.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.GPayVerifyDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;

public class MyPaymentActivityTest extends AppTestBase {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The membership screen of a logged-in user; its one product's button. */
	private Button screen(String user) throws Exception {
		signUp(user, "secret1", "小付");
		login(user, "secret1");
		// The screen's labels are read right after it is built, so it is built only once the app
		// reports a login, waiting up to 5000 ms.
		pumpUntil(() -> app.getLogined(), 5000);
		MyPaymentActivity a = Robolectric.buildActivity(MyPaymentActivity.class).setup().get();
		// Gives the screen 300 ms of looper time to fill its labels and product list before they
		// are read.
		pump(300);
		assertEquals("会员类型：普通用户", text(a, R.id.ui_pay_usertype));
		assertEquals("到期时间：无", text(a, R.id.ui_pay_expire));
		// The first child of the products layout is taken as the product. Its text must hold the ￥
		// sign, and its tag is later passed to paid(...) as the product id.
		Button product = (Button) ((LinearLayout) a.findViewById(R.id.ui_pay_products)).getChildAt(0);
		assertTrue(product.getText().toString().contains("￥"));
		return product;
	}

	/** Runs r, then the main looper until the screen shows its toast. */
	private static void untilToast(Runnable r) {
		// The count is read before r runs, so a toast shown during r itself still counts as new.
		int toasts = ShadowToast.shownToastCount();
		r.run();
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts, 5000);
	}

	@Test
	public void unpaidPurchaseLeavesTheUserCommon() throws Exception {
		Button product = screen("pay_a");
		// Clicking starts a purchase that ends unpaid here. The toast marks that the screen has
		// handled the result.
		untilToast(product::performClick);
		// The button's context is the activity built in screen(...), so its message label can be
		// read through it.
		MyPaymentActivity a = (MyPaymentActivity) product.getContext();
		assertEquals("支付未完成，您仍是普通用户", text(a, R.id.ui_pay_message));
		assertEquals("Common", app.getUserType());
		assertTrue(app.isUserExpired()); // ads and the track-view limit stay
		assertEquals("Common", server.user("pay_a").get("userType"));
		// An unpaid purchase leaves no row in the verify table under key "0".
		assertNull(new GPayVerifyDataDAO(app).open().getGPayVerifyData("0"));
	}

	/** The store's answer to a paid purchase, made by the test: the billing stand-in answers unpaid. */
	private static void paid(MyPaymentActivity a, String sku, String token) {
		untilToast(() -> {
			try {
				// The result and purchase are built through their declared constructors, made
				// accessible. The purchase gets the package name, the product id, the token,
				// "GPA." plus the token as order id, and the current time.
				Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class, String.class);
				Constructor<Purchase> p = Purchase.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, long.class);
				ok.setAccessible(true);
				p.setAccessible(true);
				a.onPurchasesUpdated(ok.newInstance(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(
						p.newInstance(a.getPackageName(), sku, token, "GPA." + token, System.currentTimeMillis())));
			} catch (ReflectiveOperationException e) {
				// A missing constructor fails the test as an assertion rather than as an unchecked
				// reflection error.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void paidPurchaseIsStoredVerifiedAndMakesTheUserVip() throws Exception {
		Button product = screen("pay_b");
		MyPaymentActivity a = (MyPaymentActivity) product.getContext();
		// This token was never passed to storeConfirms, so verification fails and the user stays
		// Common on the server and locally.
		paid(a, (String) product.getTag(), "made-up-token"); // the store never confirmed it
		assertEquals("购买验证失败，请稍后重试", text(a, R.id.ui_pay_message));
		assertEquals("Common", server.user("pay_b").get("userType"));
		assertEquals("Common", app.getUserType());

		// Only after storeConfirms registers this token does the same purchase path verify and
		// upgrade the user.
		storeConfirms("paid-token");
		paid(a, (String) product.getTag(), "paid-token");
		Map<String, Object> u = server.user("pay_b");
		assertEquals("VIP", u.get("userType"));
		assertEquals("会员类型：VIP会员", text(a, R.id.ui_pay_usertype));
		assertNotNull(new GPayVerifyDataDAO(app).open().getGPayVerifyData("1"));
		assertEquals("VIP", app.getUserType());
		// The app's expiry must match the server's expireTime in seconds and lie more than 30 days
		// ahead, 30 * 24 * 3600 = 2,592,000 s past now.
		assertEquals(((Number) u.get("expireTime")).intValue(), app.getExpireTime());
		assertTrue(app.getExpireTime() > System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
		assertFalse(app.isUserExpired());
		// The stored login row must mirror the upgrade, down to the paid channel and product the
		// server recorded.
		MyLoginData row = new MyLoginDataDAO(app).open().getLoginInfo();
		assertEquals("VIP", row.getUserType());
		assertEquals(app.getExpireTime(), row.getExpireTime());
		assertEquals(u.get("paidChannel"), row.getPaidChannel());
		assertEquals(u.get("paidProduct"), row.getPaidProduct());
	}

	private static boolean shown(String message) {
		// Searches every dialog shown so far, not only the latest. Dialogs without a message view
		// are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = (TextView) d.findViewById(R.id.ui_dialog_message);
			if (m != null && message.equals(m.getText().toString()))
				return true;
		}
		return false;
	}

	@Test
	public void mapScreenTellsOfExpiredAndEndingVip() {
		app.setUserType("VIPExpired");
		startApp();
		assertTrue(shown("VIP已过期，请续费"));

		app.setUserType("VIP");
		// Expiry is 5 days, 3 hours and 10 minutes ahead: (5 * 24 + 3) * 3600 + 600 = 443,400 s.
		// The extra 600 s keeps the seconds spent starting up from taking the remainder below
		// 5天3小时.
		app.setExpireTime((int) (System.currentTimeMillis() / 1000 + (5 * 24 + 3) * 3600 + 600));
		startApp();
		assertTrue(shown("VIP账户将于5天3小时过期"));
	}
}
