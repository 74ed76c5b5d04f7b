/*
 * Checks the map screen's side features against the test server and Robolectric's shadows. The
 * update check downloads the package and asks for leave to install it, or opens an installed
 * market instead. A device of a given make registers a push token. The first start explains and
 * requests permissions. The counted prompts stop after their limits. Leaving the screen reports
 * its open and close times. Prompt counters are written to t_sysconfig off the main thread, so
 * stored() polls for them before asserting.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.dao.MessageCenterDAO;
import com.obtavo.zainaerne.dao.SysConfigDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MapShowActivityExtrasTest extends ExtrasTestBase {

	/** The prompt counter as the thread keeps it in t_sysconfig. */
	private void stored(String key, String value) throws Exception {
		SysConfigDAO cfg = new SysConfigDAO(app).open();
		// Polls until the value appears; the assert after it repeats the check so that a timeout
		// fails and shows both values.
		until(() -> value.equals(cfg.getConfigValue(key)));
		assertEquals(value, cfg.getConfigValue(key));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledOrOpensTheMarket() throws Exception {
		// The server offers the installed version plus one, so the update dialog appears.
		server.setLatestVersion(Util.getVersionCode(app) + 1);
		nextRandom(false);
		MapShowActivity map = startMap().get();
		leftMenu(map, 3);
		press(dialog("发现新版本"), "立即升级");
		// A one-element array lets the lambda keep the request it found.
		ShadowActivity.IntentForResult[] asked = {null};
		until(() -> (asked[0] = shadowOf(map).getNextStartedActivityForResult()) != null);
		ShadowActivity.IntentForResult ask = asked[0];
		// The package is fully on disk, all 4096 bytes, before the screen asks to install it.
		assertEquals(4096, new File(app.updateApkPath, app.updateApkName).length());
		// The screen first asks for the unknown-sources setting under request code 10021;
		// RESULT_OK then starts the install view.
		assertEquals(10021, ask.requestCode);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
		shadowOf(map).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Intent install = next(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is handed over as a content URI through the app's file provider, not as a
		// file path.
		assertTrue(install.getDataString(), install.getDataString().matches(
				"content://com\\.obtavo\\.zainaerne\\.fileprovider/.+/zainaerne\\.apk"));
		// A cancelled result gives the toast and no install.
		shadowOf(map).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals("未打开'安装未知来源'开关, 无法安装, 请打开后重试", ShadowToast.getTextOfLatestToast());

		// With a market package installed, the same button opens the app's page in that market
		// instead of downloading.
		installMarket("com.huawei.appmarket");
		leftMenu(map, 3);
		press(dialog("发现新版本"), "立即升级");
		Intent market = next(Intent.ACTION_VIEW);
		assertEquals("market://details?id=com.obtavo.zainaerne", market.getDataString());
		assertEquals("com.huawei.appmarket", market.getPackage());

		// the next time the map screen opens, the prompt offers it (the guide prompt is past its limit)
		app.setDisplayHoutaiCount(4);
		// The guide prompt's counter is set to 4, past its limit, so this start offers the update
		// prompt and stores its count as 1.
		nextRandom(true);
		Robolectric.buildActivity(MapShowActivity.class).setup();
		assertNotNull(dialog("发现新版本"));
		stored("displayVerUpdateCount", "1");
		// Once the app holds the installed version as the latest, the menu entry answers with the
		// up-to-date toast.
		server.setLatestVersion(Util.getVersionCode(app));
		send(5, null, null);
		until(() -> app.getlatestversion() == Util.getVersionCode(app));
		leftMenu(map, 3);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void huaweiDeviceRegistersItsPushTokenForTheUser() throws Exception {
		// The manufacturer is set before sign-up and start, so the map screen registers a push
		// token for this make.
		ShadowBuild.setManufacturer("HUAWEI");
		signUp("hw1", "secret1", "华为用户");
		login("hw1", "secret1");
		nextRandom(false);
		startMap();
		// Registration happens in the background; a user's devicetoken starts empty.
		until(() -> !"".equals(server.user("hw1").get("devicetoken")));
		assertEquals("huaweipush", server.user("hw1").get("devicetype"));
		assertEquals(32, ((String) server.user("hw1").get("devicetoken")).length());
		// A refreshed token delivered to the receiver service replaces the stored one.
		Robolectric.setupService(HUAWEIPushReceiver.class).onNewToken("refreshed-token-2");
		until(() -> "refreshed-token-2".equals(server.user("hw1").get("devicetoken")));
		assertEquals("refreshed-token-2", server.user("hw1").get("devicetoken"));
	}

	@Test
	public void firstStartExplainsMissingPermissionsAndARefusalOffersSettings() throws Exception {
		nextRandom(false);
		MapShowActivity map = startMap().get();
		// A fresh app with nothing granted shows the explanation dialog, whose first child lists
		// each permission that is missing.
		Dialog explain = dialog("权限用途说明");
		String text = ((TextView) ((ViewGroup) shadowOf((android.app.AlertDialog) explain).getView()).getChildAt(0))
				.getText().toString();
		assertTrue(text, text.contains("*定位权限") && text.contains("*后台定位权限") && text.contains("*健康步数权限"));
		press(explain, "去授权");
		ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
		// The request asks for coarse and fine location, background location and activity
		// recognition, in that order.
		assertEquals(1028, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION),
				Arrays.asList(asked.requestedPermissions));

		// Only fine location is refused; that single denial is enough for the prompt that links to
		// the app's settings page.
		map.onRequestPermissionsResult(1028, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		press(dialog("提示"), "设置");
		assertEquals("package:com.obtavo.zainaerne", next(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());

		// Once all four permissions are granted and the dialog record is cleared, a new start
		// shows no explanation.
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MapShowActivity.class).setup();
		assertNull(dialog("权限用途说明"));
	}

	@Test
	public void promptsOpenTheirPagesAndStopAfterTheirLimits() throws Exception {
		nextRandom(true);
		startMap();
		Dialog houtai = dialog("关于后台运行配置");
		// 如何配置 opens the web page for this phone's guide with page type houtaiguide; 知道了 then
		// closes the dialog and the counter becomes 1.
		press(houtai, "如何配置");
		Intent web = next(WebViewActivity.class.getName());
		assertEquals(app.getPhoneHoutaiURL(), web.getStringExtra("homepage"));
		assertEquals("houtaiguide", web.getStringExtra("homepagetype"));
		press(houtai, "知道了");
		stored("displayHoutaiCount", "1");

		// past its limit the guide stops; the rating prompt opens no market when there is none
		app.setDisplayHoutaiCount(4);
		nextRandom(true);
		Robolectric.buildActivity(MapShowActivity.class).setup();
		assertNull(dialog("关于后台运行配置"));
		press(dialog("给应用打分吧"), "行动派:)");
		// With no market installed, the rating button starts no view intent, yet the count still
		// rises.
		assertNull(next(Intent.ACTION_VIEW));
		stored("displayCommentCount", "1");

		installMarket("com.xiaomi.market");
		// With a market installed and the count at 4, the button opens the market page and the
		// stored count becomes 5.
		app.setdisplayCommentCount(4);
		nextRandom(true);
		Robolectric.buildActivity(MapShowActivity.class).setup();
		press(dialog("给应用打分吧"), "行动派:)");
		Intent market = next(Intent.ACTION_VIEW);
		assertEquals("market://details?id=com.obtavo.zainaerne", market.getDataString());
		assertEquals("com.xiaomi.market", market.getPackage());
		stored("displayCommentCount", "5");

		nextRandom(true);
		Robolectric.buildActivity(MapShowActivity.class).setup();
		// At 5 the rating prompt no longer appears.
		assertNull(dialog("给应用打分吧"));
	}

	@Test
	public void leavingTheMapScreenReportsItsOpenAndCloseTimes() throws Exception {
		signUp("use1", "secret1", "用户");
		login("use1", "secret1");
		nextRandom(false);
		// Taken in seconds, the same unit as the open and close times the server stores.
		long before = System.currentTimeMillis() / 1000;
		ActivityController<MapShowActivity> map = startMap();
		// Stopping the screen sends exactly one usage record, with open ≤ close inside the test's
		// time window.
		map.pause().stop();
		until(() -> !server.usages().isEmpty());
		List<JSONObject> usages = server.usages();
		assertEquals(1, usages.size());
		JSONObject u = usages.get(0);
		assertEquals("use1", u.getString("username"));
		assertTrue(u.toString(), before <= u.getLong("open") && u.getLong("open") <= u.getLong("close")
				&& u.getLong("close") <= System.currentTimeMillis() / 1000);
		// Without the manufacturer set, this user gets no token.
		assertEquals("", server.user("use1").get("devicetoken"));

		map.destroy(); // an invitation that comes now shows on no closed screen
		signUp("own1", "secret1", "群主");
		String g = JSONObject.parseObject(post("/cell/creategroup/", "username", "own1", "nickname", "一家人")).getString("groupID");
		post("/cell/inviteuser/", "username", "own1", "invitee", "use1", "groupID", g, "comment", "来");
		Bundle b = new Bundle();
		b.putString("username", "use1");
		// Delivers the invitation for use1; it is saved to the message center, yet the destroyed
		// screen opens no dialog during the next 500 ms.
		send(100, "rightmenu", b);
		until(() -> new MessageCenterDAO(app).open().getNewMsgCount() > 0);
		pump(500);
		assertNull(dialog("收到亲友邀请"));
	}
}
