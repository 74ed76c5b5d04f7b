/*
 * Walks the app's start-up and account flows through its real screens. These are the first start,
 * the map screen's menus, sign-up, the login form, automatic login at the next start, the map
 * choice in settings and the own-position marker. Helpers read the action-bar title and the right
 * menu's account label, fill form fields, and follow the intent the map screen fires after
 * checking its target. Accounts and groups are set up through post(...) straight to the server.
 * The map choice goes through the mapselect key of the default shared preferences.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.fragments.BDMapShowFragment;
import com.obtavo.zainaerne.model.MyLocationData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

public class StartTest extends AppTestBase {

	private static String title(MapShowActivity map) {
		// The title is the TextView in the action bar's custom view, not the activity's own title.
		return ((TextView) map.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	private static String account(MapShowActivity map) {
		return ((TextView) map.findViewById(R.id.ui_rightmenu_account)).getText().toString();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// Checks that the intent targets the expected screen, then builds that screen from the
		// same intent so its extras reach it.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The login form as the map's 快速注册 button opens it. */
	private StartLoginActivity loginForm(MapShowActivity map) {
		map.findViewById(R.id.quickguide).performClick();
		Intent i = shadowOf(map).getNextStartedActivity();
		// The map screen opens the form with startup "false".
		assertEquals("false", i.getStringExtra("startup"));
		return open(StartLoginActivity.class, i);
	}

	/** Logs in through the form from the map's 快速注册 button; the map screen that shows then. */
	private MapShowActivity loginThroughForm(MapShowActivity map, String user, String password) {
		StartLoginActivity form = loginForm(map);
		type(form, R.id.ui_login_username, user);
		type(form, R.id.ui_login_password, password);
		form.findViewById(R.id.ui_login_button).performClick();
		// Refused and accepted logins both finish the form; mapAfterLogin then yields the map
		// screen shown next.
		assertTrue(form.isFinishing());
		return mapAfterLogin(form);
	}

	/** The map screen is made for the logged-in account: no 快速注册 button, no 尚未注册 note. */
	private static void madeForAccount(MapShowActivity map) {
		assertFalse(map.findViewById(R.id.quickguide).isShown());
		assertFalse(((TextView) map.findViewById(R.id.note)).getText().toString().contains("尚未注册"));
	}

	@Test
	public void firstStartWithoutAccountShowsGaodeMapAndMenus() {
		MapShowActivity map = startApp();
		// When startApp returns, the welcome screen may be gone already or still finishing.
		assertTrue(app.getWelcomeActivity() == null || app.getWelcomeActivity().isFinishing());
		assertEquals("gaode_map", app.getCurrentContentType());
		assertTrue(map.findViewById(R.id.gdmap).isShown());
		assertEquals("未注册", title(map));
		View bar = map.getActionBar().getCustomView();
		// The left icon shows the settings list over the Gaode map. The right icon then hides that
		// list and shows the right menu.
		bar.findViewById(R.id.lefticon).performClick();
		pump(100);
		ListView left = (ListView) map.findViewById(android.R.id.list);
		assertTrue(left.isShown());
		assertEquals("设置", left.getItemAtPosition(0));
		assertFalse(map.findViewById(R.id.gdmap).isShown());
		bar.findViewById(R.id.righticon).performClick();
		pump(100);
		assertFalse(left.isShown());
		assertTrue(map.findViewById(R.id.ui_rightmenu_list).isShown());
		assertEquals("未注册", account(map));
	}

	@Test
	public void signUpCreatesTheAccountAndLogsItIn() throws Exception {
		// With baidu chosen before start, 快速注册 opens the sign-up form instead of the login form.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mapselect", "baidu").commit();
		MapShowActivity map = startApp();
		map.findViewById(R.id.quickguide).performClick(); // the Baidu map's 快速注册 opens the sign-up form
		CreateUserActivity signup = open(CreateUserActivity.class, shadowOf(map).getNextStartedActivity());
		type(signup, R.id.ui_signup_username, "su1");
		type(signup, R.id.ui_signup_password, "secret1");
		type(signup, R.id.ui_signup_repassword, "secret1");
		type(signup, R.id.ui_signup_alias, "小红");
		signup.findViewById(R.id.ui_signup_button).performClick();
		// A successful sign-up also logs the account in and goes back to a map that still shows
		// the Baidu fragment.
		map = mapAfterLogin(signup);
		assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BDMapShowFragment);
		// The account now exists on the server: logging in there with the enc(...) password
		// answers OK.
		assertTrue(post("/cell/login/", "username", "su1", "password", enc("secret1")).contains("\"OK\""));
		assertEquals("小红", title(map));
		assertEquals("su1（小红）", account(map));
		madeForAccount(map);

		// A second sign-up with the same name is refused by toast and leaves the form open.
		CreateUserActivity again = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
		type(again, R.id.ui_signup_username, "su1");
		type(again, R.id.ui_signup_password, "other12");
		type(again, R.id.ui_signup_repassword, "other12");
		again.findViewById(R.id.ui_signup_button).performClick();
		pump(1000);
		assertEquals("用户名已存在，请换一个用户名", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void loginFormLogsInOrSaysWhyNot() throws Exception {
		signUp("lg1", "right12", "老王");
		// After a login through the form, this group must appear in childList_groups_rm.
		post("/cell/creategroup/", "username", "lg1", "nickname", "王家");
		MapShowActivity map = loginThroughForm(startApp(), "lg1", "wrong12");
		// A refused login reports by toast, and the map stays untitled (未注册).
		assertEquals("lg1 登录失败, 错误的用户名/密码!", ShadowToast.getTextOfLatestToast());
		assertEquals("未注册", title(map));

		map = loginThroughForm(map, "lg1", "right12");
		assertEquals("老王", title(map));
		assertEquals("lg1（老王）", account(map));
		madeForAccount(map);
		assertEquals(1, app.childList_groups_rm.size());
		assertEquals("王家", app.childList_groups_rm.get(0).getNickname());
	}

	@Test
	public void nextStartLogsTheStoredAccountIn() throws Exception {
		signUp("auto1", "pass123", "旧名");
		startApp();
		login("auto1", "pass123");
		assertEquals(1, new MyLoginDataDAO(app).open().getLoginInfo().getAutologin());
		post("/cell/changeprofile/", "username", "auto1", "type", "alias", "value", "新名");
		// Clearing the session means the next start must log in again from the stored row, whose
		// autologin is 1.
		app.setSessionid(null);
		MapShowActivity next = startApp();
		// Allows 1500 ms for the login reply to reach the map.
		pump(1500);
		assertEquals("新名", title(next)); // from the login reply 11, not the stored row (10)
		assertNotNull(app.getSessionid());
	}

	@Test
	public void choosingBaiduInSettingsShowsBaiduMapOnNextStart() {
		MapShowActivity map = startApp();
		map.getActionBar().getCustomView().findViewById(R.id.lefticon).performClick();
		ListView left = (ListView) map.findViewById(android.R.id.list);
		// Item 0 of the left list opens the settings content.
		left.performItemClick(left.getChildAt(0), 0, 0);
		pump(200);
		assertEquals("setting", app.getCurrentContentType());
		ListView prefs = (ListView) map.findViewById(R.id.ui_pref_frame).findViewById(android.R.id.list);
		// The first preference opens the map choice, whose item 0 is 百度.
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		pump(100);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("百度", choice.getItems()[0]);
		choice.clickOnItem(0);
		pump(100);
		assertEquals("baidu", PreferenceManager.getDefaultSharedPreferences(app).getString("mapselect", null));

		MapShowActivity next = startApp();
		assertEquals("baidu_map", app.getCurrentContentType());
		assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BDMapShowFragment);
		assertTrue(next.findViewById(R.id.bmapsView).isShown());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mapselect", "google").commit(); // an older choice
		// The value google falls back to the Gaode map.
		assertTrue(startApp().findViewById(R.id.gdmap).isShown());
		assertEquals("gaode_map", app.getCurrentContentType());
	}

	@Test
	public void ownLatestPositionShowsAsMarker() {
		MapShowActivity map = startApp();
		AMap gd = ((MapView) map.findViewById(R.id.gdmap)).getMap();
		assertTrue(gd.getMapScreenMarkers().isEmpty());
		// The point is ten minutes old (600000 ms) and carries the device's time zone.
		long t = System.currentTimeMillis() - 600000;
		// Coordinates are stored as degrees times 10^6: 31230416 is 31.230416°, and the marker
		// must land within 0.01° of it.
		new LocationDataDAO(app).addNew(new MyLocationData("anonymous", 31230416, 121473701, "gps", t, t, 0,
				TimeZone.getDefault().getID(), "google"));
		// getDBLatest asks for the latest stored own point; 500 ms lets the reply reach the map.
		map.findViewById(R.id.getDBLatest).performClick();
		pump(500);
		List<Marker> markers = gd.getMapScreenMarkers();
		assertEquals(1, markers.size());
		assertEquals(31.23, markers.get(0).getPosition().latitude, 0.01); // GPS converted to the map's datum
		assertEquals(121.47, markers.get(0).getPosition().longitude, 0.01);
	}
}
