/*
 * Runs the background location service and the settings through the whole app. It checks how often
 * positions are recorded in the foreground and in the background, and that a pause, whether held
 * in preferences or chosen in settings, stops recording. It also checks that positions and steps
 * reach the server, and that the daily limit on track views offers membership or a reward video.
 * Time moves forward on the main looper, while a real pump gives the upload threads time to run.
 * What the service recorded is judged by counting rows of the local location table.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.SysConfigDAO;
import com.obtavo.zainaerne.fragments.GDMapShowFragmentTest;
import com.obtavo.zainaerne.model.MyLocationData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

public class MapShowActivityTest extends ExtrasTestBase {

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// idleFor only moves the looper's clock; the pump then gives threads off the looper real
		// time to finish.
		pump(500); // the upload threads
	}

	private void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to registered listeners, not only as the last known
		// location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private int rows() {
		// Counts every row of the local table, synced or not.
		return new LocationDataDAO(app).open().getCount(null);
	}

	@Test
	public void backgroundServiceRecordsAtItsFrequencyAndUploads() throws Exception {
		// Background frequency 60 s and a pause one hour ahead, both set before the service starts
		// so that it reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationdetect_frequency", "60")
				.putLong("pause_until", System.currentTimeMillis() + 3600000).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sm).addSensor(counter);
		signUp("bg", "pw123456", "BG");
		// The welcome screen starts the map screen, and building the map screen with that intent
		// starts BGService.
		StartLoginActivity welcome = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
		ActivityController<MapShowActivity> screen = Robolectric.buildActivity(MapShowActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		pump(300);
		assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		login("bg", "pw123456");

		moveTo(30.0, 120.0);
		idle(25);
		assertEquals(0, rows()); // paused
		// The pause is cleared, and the stop and restart make the screen take it up again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pause_until", 0).commit();
		screen.stop().restart();
		idle(25);
		assertEquals(1, rows()); // foreground: every 10 s, the same place grows the row
		MyLocationData stay = new LocationDataDAO(app).open().getLatestLoc(null, null, null);
		assertTrue(stay.getEndTime() >= stay.getStartTime() && stay.getEndTime() > 0);
		// A new place adds a second row within one 10 s round.
		moveTo(30.1, 120.1);
		idle(10);
		assertEquals(2, rows());

		// In the background 30 s is too short; a further 31 s crosses the 60 s frequency, and the
		// third place is recorded.
		screen.stop(); // background: every 60 s
		moveTo(30.2, 120.2);
		idle(30);
		assertEquals(2, rows());
		idle(31);
		assertEquals(3, rows());
		moveTo(30.3, 120.3);
		screen.restart(); // foreground again: at once
		idle(1);
		assertEquals(4, rows());

		// 1500 − 1000 = 500 steps for today.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] { 1000 }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] { 1500 }).build());
		// Two 10 s rounds let every position and the steps upload; after that, no row is left
		// unsynced.
		idle(10);
		idle(10);
		String day = post("/cell/getloc/", "username", "bg", "destusername", "bg", "type", "day", "day", StepUtil.getTodayDate());
		for (String lat : new String[] { "30000000", "30100000", "30200000", "30300000" })
			assertTrue(day, day.contains("\"latitude\":" + lat));
		assertEquals(0, new LocationDataDAO(app).getUnSync(100).getCount());
		String step = post("/ajax/getlasteststep/", "username", "bg", "groupID", "0", "curUsername", "bg");
		assertTrue(step, step.contains("\"step\":500"));
	}

	/** 设置 → 暂停位置记录 → the entry `which` (0 不暂停, 2 2小时), then the right menu's 我的足迹 leaves 设置. */
	private static void choosePause(MapShowActivity map, int which) {
		leftMenu(map, 0);
		ListView prefs = (ListView) map.findViewById(R.id.ui_pref_frame).findViewById(android.R.id.list);
		// Entry 3 of the preference list opens the pause choices, and clickOnItem picks one by
		// index.
		prefs.performItemClick(prefs.getChildAt(3), 3, 0);
		pump(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		pump(100);
		ExpandableListView right = (ExpandableListView) map.findViewById(R.id.ui_rightmenu_list);
		right.expandGroup(0);
		// The child's flat position is only known after its group is expanded.
		right.performItemClick(null, right.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		pump(200);
	}

	@Test
	public void pauseChosenInSettingsReachesTheRunningService() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MapShowActivity map = startApp();
		// A two-hour pause; with the screen stopped, 181 s passes the detection time and no row is
		// recorded.
		choosePause(map, 2);
		mapScreen.pause().stop();
		moveTo(30.0, 120.0);
		idle(181); // past the detection time (180 s)
		assertEquals(0, rows());

		mapScreen.restart().resume();
		pump(200);
		// 不暂停 lifts the pause, so the next background detection records one row.
		choosePause(map, 0);
		mapScreen.pause().stop();
		idle(181);
		assertEquals(1, rows());
	}

	private void click(MapShowActivity act, int id) {
		act.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id).performClick();
		pump(500);
	}

	@Test
	public void trackViewLimitOffersMembershipAndTheRewardVideo() {
		// Yesterday's record shows count 3 at limit 3; on a new day the count starts from 0, so
		// three views bring it back to 3.
		new SysConfigDAO(app).open().setConfigValue("trackviewcount",
				"{\"date\":\"" + StepUtil.getYesterdayDate() + "\",\"trackviewcount\":3,\"trackviewlimit\":3}");
		MapShowActivity act = startApp();
		click(act, R.id.getToday2); // a new day: counted from 0
		click(act, R.id.getYesterday2);
		click(act, R.id.getBYesterday2);
		assertEquals(3, app.trackviewcount);
		Dialog before = ShadowDialog.getLatestDialog();
		// The fourth view is refused with the guide dialog, and the count stays at 3.
		click(act, R.id.getToday2);
		Dialog guide = ShadowDialog.getLatestDialog();
		assertNotSame(before, guide);
		assertEquals(3, app.trackviewcount);
		View d = guide.getWindow().getDecorView();
		assertTrue(GDMapShowFragmentTest.hasText(d, "轨迹查看次数超过每日限制（每日3次），加入VIP会员无限制，无广告！"));
		d.findViewById(R.id.ui_dialog_positive).performClick(); // 查看会员
		Intent pay = shadowOf(act).getNextStartedActivity();
		assertEquals(MyPaymentActivity.class.getName(), pay.getComponent().getClassName());
		d.findViewById(R.id.ui_dialog_negative).performClick(); // 取消: the reward video instead
		View ad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(GDMapShowFragmentTest.hasText(ad, "观看广告"));
		ad.findViewById(R.id.ui_dialog_positive).performClick();
		// 400 ms of looper time lets the reward's result dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(GDMapShowFragmentTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放成功"));
		// The reward raises the day's limit from 3 to 6 and stores it in t_sysconfig; the next
		// view then counts as 4.
		assertEquals(6, app.commonUserTrackViewLimit_today);
		assertTrue(new SysConfigDAO(app).open().getConfigValue("trackviewcount").contains("\"trackviewlimit\":6"));
		click(act, R.id.getToday2);
		assertEquals(4, app.trackviewcount);
	}
}
