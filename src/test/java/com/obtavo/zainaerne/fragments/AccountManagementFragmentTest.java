/*
 * Robolectric tests that drive the account screen the way a user does: open it from the right
 * sliding menu, tap its pencils and buttons, then check the outcome on the server's user record,
 * on the app object and in the stored login row. The static helpers openAccount, lastStarted, text
 * and click are also called from the other fragment tests, so changing their behaviour affects
 * those tests too. Each test starts the app first; where a user is needed it signs one up and logs
 * in, and then opens the screen again to get a fresh view.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.MyPaymentActivity;
import com.obtavo.zainaerne.activity.StartLoginActivity;
import com.obtavo.zainaerne.activity.WebViewActivity;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class AccountManagementFragmentTest extends AppTestBase {

	/** Right menu → 账号管理, as a person opens it; the account screen's view. */
	static View openAccount(MapShowActivity map) {
		// Opening the secondary menu without animation makes its fragment's view usable at once.
		// The item is group 0, child 1. performItemClick takes a flat list position, and a child
		// of a collapsed group has no flat position, so the group is expanded first.
		map.getSlidingMenu().showSecondaryMenu(false);
		Fragment menu = map.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
		ExpandableListView list = (ExpandableListView) menu.getView().findViewById(R.id.ui_rightmenu_list);
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		// The fragment switch is carried out on the main looper, so it is pumped before the
		// content frame is read. The assertion fails here if the menu item led to another screen.
		pump(200);
		Fragment content = map.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(content instanceof AccountManagementFragment);
		return content.getView();
	}

	/** The intent started last (the queue of started intents is emptied). */
	static Intent lastStarted(MapShowActivity map) {
		Intent last = null;
		// The loop drains the whole started-activity queue and keeps the final intent, or null if
		// nothing was started. A second call straight after returns null, so read the result once
		// per tap.
		for (Intent i; (i = shadowOf(map.getApplication()).getNextStartedActivity()) != null; )
			last = i;
		return last;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Pumps 300 ms so that work posted by the button runs before the next assertion.
		pump(300);
	}

	/** A new account, logged in through the app's thread. */
	private void signIn(String user, String alias) throws Exception {
		// The password is always "secret1"; the profile test depends on this when it compares the
		// stored password with enc("secret1").
		signUp(user, "secret1", alias);
		login(user, "secret1");
		// The login finishes on the app's thread, so the test waits up to 5 s until the app is
		// logged in and also names this user. The second check stops a previous account's login
		// state from passing.
		pumpUntil(() -> app.getLogined() && user.equals(app.getUsername()), 5000);
	}

	/** Tap the pencil, type, tap again; waits for the answer's toast when one is due. */
	private static void edit(View v, int icon, int field, String value, boolean answered) {
		// The toast count is taken before the taps so that only a new toast ends the wait. With
		// answered false the wait is only 300 ms, because an input rejected on the field shows no
		// toast.
		int toasts = ShadowToast.shownToastCount();
		v.findViewById(icon).performClick();
		((EditText) v.findViewById(field)).setText(value);
		v.findViewById(icon).performClick();
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts, answered ? 5000 : 300);
	}

	@Test
	public void profileEditsReachServerAppAndStoredLogin() throws Exception {
		MapShowActivity map = startApp();
		View v = openAccount(map); // at once: the map's banner comes due 1 s after the map appeared
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Before any login, tapping a pencil only shows the 请先登录 toast and opens no editing.
		v.findViewById(R.id.editMobile).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		signIn("amf_a", "老王");
		v = openAccount(map);
		assertEquals("老王", text(v, R.id.editTextAlias));
		assertEquals("amf_a 已登陆", text(v, R.id.myaccount));
		edit(v, R.id.editAlias, R.id.editTextAlias, "王大爷", true);
		edit(v, R.id.editMobile, R.id.editTextMobile, "13800001111", true);
		// "wang.example.com" has no '@', so it is rejected on the device. The field gets the
		// format error, and the server's email stays the empty string, which shows that nothing
		// was sent.
		edit(v, R.id.editemail, R.id.editTextEmail, "wang.example.com", false);
		assertEquals(map.getString(R.string.error_field_email_format), ((EditText) v.findViewById(R.id.editTextEmail)).getError().toString());
		assertEquals("", server.user("amf_a").get("email"));
		edit(v, R.id.editemail, R.id.editTextEmail, "wang@example.com", true);
		assertEquals("amf_a 修改成功！", ShadowToast.getTextOfLatestToast());

		Map<String, Object> u = server.user("amf_a");
		assertEquals("王大爷", u.get("alias"));
		assertEquals("13800001111", u.get("mobile"));
		assertEquals("wang@example.com", u.get("email"));
		assertEquals("王大爷", app.getUserAlias());
		assertEquals("13800001111", app.getMobile());
		assertEquals("wang@example.com", app.getEMail());
		// The stored login row takes the new alias, mobile and e-mail but keeps the password in
		// its enc("secret1") form, so a profile edit leaves the saved credentials intact.
		MyLoginData row = new MyLoginDataDAO(app).open().getLoginInfo();
		assertEquals("王大爷", row.getAlias());
		assertEquals("13800001111", row.getMobile());
		assertEquals("wang@example.com", row.getEMail());
		assertEquals(enc("secret1"), row.getPass());
	}

	@Test
	public void clearLocalDataKeepsOnlyTheUsersPositionsAndEmptiesFriends() throws Exception {
		MapShowActivity map = startApp();
		signIn("amf_c", "小陈");
		long now = System.currentTimeMillis();
		LocationDataDAO dao = new LocationDataDAO(app).open();
		// Latitudes are in microdegrees, so 39900000 is 39.9°. Each row has a different latitude
		// so the surviving row can be identified after the clear.
		dao.addNew(new MyLocationData("anonymous", 39900000, 116400000, "gps", now - 9000, 0, 1, "GMT+08:00", "google"));
		dao.addNew(new MyLocationData("amf_c", 31200000, 121500000, "gps", now - 5000, 0, 1, "GMT+08:00", "google"));
		dao.addNew(new MyLocationData("olduser", 30000000, 120000000, "gps", now - 4000, 0, 1, "GMT+08:00", "google"));
		// This row goes into the group-member table, which the clear must leave empty.
		dao.addtoGrpMemLoc(new MyLocationData("friend", 30100000, 120100000, "gps", now - 3000, now, 1, "GMT+08:00", "google"));

		openAccount(map).findViewById(R.id.emptylocal_locationdb).performClick();
		assertEquals("成功清除本地位置数据！", ShadowToast.getTextOfLatestToast());
		// The login DAO's raw database handle is used to read both location tables directly.
		SQLiteDatabase db = new MyLoginDataDAO(app).open().getDatabaseInstance();
		try (Cursor c = db.rawQuery("select username, latitude, sync from t_myLocData", null)) {
			assertEquals(1, c.getCount()); // the rows recorded before the account are kept, now the user's, to upload
			c.moveToFirst();
			assertEquals("amf_c", c.getString(0));
			// Latitude 39900000 marks the survivor as the former anonymous row, now owned by
			// amf_c. The user's own row at 31200000 and olduser's row are gone.
			assertEquals(39900000, c.getInt(1));
			assertEquals(0, c.getInt(2));
		}
		try (Cursor c = db.rawQuery("select id from t_grpmemberLocData", null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void deleteAccountForgetsItOnServerAndMakesAppAnonymous() throws Exception {
		MapShowActivity map = startApp();
		signIn("amf_d", "小丁");
		View v = openAccount(map);
		// the password was changed on another phone: the server keeps the account, so does the app
		post("/cell/changepass/", "username", "amf_d", "passwordold", enc("secret1"), "passwordnew", enc("secret2"));
		v.findViewById(R.id.deleteAccount).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.ui_dialog_positive);
		// Clicking the confirm button replaces the question dialog with an answer dialog, and the
		// wait lasts until that answer dialog is showing.
		pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertEquals("注销账号失败", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ui_dialog_message));
		assertNotNull(server.user("amf_d"));
		assertEquals("amf_d", app.getUsername());
		assertEquals("amf_d", new MyLoginDataDAO(app).open().getLoginInfo().getUsername());
		// Restores the server password to "secret1" so that the second attempt can succeed with
		// the stored login.
		post("/cell/changepass/", "username", "amf_d", "passwordold", enc("secret2"), "passwordnew", enc("secret1"));

		v.findViewById(R.id.deleteAccount).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The confirmation text names the account being deleted.
		assertTrue(text(ask.getWindow().getDecorView(), R.id.ui_dialog_message).contains("amf_d"));
		click(ask, R.id.ui_dialog_positive);
		pumpUntil(() -> server.user("amf_d") == null, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app shows its answer after 1 s

		assertNull(server.user("amf_d"));
		assertEquals("anonymous", app.getUsername());
		assertFalse(app.getLogined());
		assertEquals("anonymous", new MyLoginDataDAO(app).open().getLoginInfo().getUsername());
		assertEquals("注销账号成功", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ui_dialog_message));
		// Once the app is anonymous the delete button is hidden, and the right menu's account line
		// reads 未注册.
		assertEquals(View.GONE, v.findViewById(R.id.deleteAccount).getVisibility());
		Fragment menu = map.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
		assertEquals("未注册", text(menu.getView(), R.id.ui_rightmenu_account));

		v.findViewById(R.id.goback).performClick();
		pump(300);
		// Going back to the map shows the anonymous title 未注册 in the action bar.
		assertEquals("未注册", text(map.getActionBar().getCustomView(), R.id.title));
	}

	@Test
	public void switchUserLogsInAnotherAccountAndShowsItsMap() throws Exception {
		MapShowActivity map = startApp();
		// amf_s2 exists only on the server; the app has never logged in as it before the switch.
		signUp("amf_s2", "secret2", "乙");
		signIn("amf_s1", "甲");
		openAccount(map).findViewById(R.id.switchuser).performClick();
		Intent form = lastStarted(map);
		assertEquals(StartLoginActivity.class.getName(), form.getComponent().getClassName());
		// The intent the switch button started is used to build a real login activity, so the form
		// runs as it would after the tap.
		StartLoginActivity login = Robolectric.buildActivity(StartLoginActivity.class, form).setup().get();
		((EditText) login.findViewById(R.id.ui_login_username)).setText("amf_s2");
		((EditText) login.findViewById(R.id.ui_login_password)).setText("secret2");
		login.findViewById(R.id.ui_login_button).performClick();
		map = mapAfterLogin(login);

		assertEquals("amf_s2", app.getUsername());
		// After the switch, the content frame holds the Gaode map fragment and the title shows the
		// new user's alias 乙.
		assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GDMapShowFragment);
		assertEquals("gaode_map", app.getCurrentContentType());
		assertEquals("乙", text(map.getActionBar().getCustomView(), R.id.title));
	}

	@Test
	public void linksAndStatusLineOpenTheirScreens() throws Exception {
		MapShowActivity map = startApp();
		View v = openAccount(map);
		v.findViewById(R.id.showservice).performClick();
		assertEquals("http://app-vendor.example/officialweb/appservicepolicy.html", lastStarted(map).getStringExtra("homepage"));
		v.findViewById(R.id.showprivacy).performClick();
		Intent privacy = lastStarted(map);
		assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
		assertEquals("http://app-vendor.example/officialweb/appprivacy.html", privacy.getStringExtra("homepage"));
		assertEquals("未登陆，点击登陆", text(v, R.id.myaccount));
		// While logged out, the status line opens the login form with the string extra startup set
		// to "false".
		v.findViewById(R.id.myaccount).performClick();
		Intent form = lastStarted(map);
		assertEquals(StartLoginActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("false", form.getStringExtra("startup"));

		signIn("amf_l", "小林");
		assertTrue(app.userLevelSwitchOn);
		// With userLevelSwitchOn set, the same status line opens the payment screen once the user
		// is logged in.
		openAccount(map).findViewById(R.id.myaccount).performClick();
		assertEquals(MyPaymentActivity.class.getName(), lastStarted(map).getComponent().getClassName());
	}
}
