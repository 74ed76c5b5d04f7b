/*
 * Robolectric tests of the Gaode (AMap) map screen, which runs when no map is chosen. They cover
 * locally stored stays, positions of group members fetched from the server, the step line, the
 * status note, navigation from the info window and the map controls. Data is placed before
 * startApp, either in the local DAO or posted to the server. The static helpers own, ownDays,
 * hasText and install are shared with the Baidu test.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.activity.BaiduQuanjingActivity;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.StepNumberActivity;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

public class GDMapShowFragmentTest extends AppTestBase {
	private MapShowActivity act;

	private View view(int id) {
		return act.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
	}

	private AMap map() {
		return ((MapView) view(R.id.gdmap)).getMap();
	}

	private void click(int id) {
		view(id).performClick();
		pump(800);
	}

	private String info() {
		return map().getInfoWindowMarker().getSnippet();
	}

	/** A stay the device recorded: lat/lng in degrees (WGS84), times ms. */
	static void own(Context app, double lat, double lng, long start, long end) {
		// Degrees are turned into integer microdegrees; the cast truncates, so 116.40 becomes
		// about 116400000. The first row records start as both start and end time. The second
		// call, with the same start time and the real end, sets how long the stay lasted. Rows
		// belong to "anonymous" because no one is logged in yet.
		LocationDataDAO dao = new LocationDataDAO(app).open();
		String tz = TimeZone.getDefault().getID();
		dao.addNew(new MyLocationData("anonymous", (int) (lat * 1E6), (int) (lng * 1E6), "gps", start, start, 0, tz, "google"));
		dao.upLocationTime(new MyLocationData("anonymous", 0, 0, "gps", start, end, 0, tz, "google"));
	}

	private static void near(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, 0.01);
		assertEquals(lng, p.longitude, 0.01);
	}

	/** Yesterday a stay of 1h30 at 39.90,116.40; today 20 min at 39.95,116.45, then 40.00,116.50. */
	static void ownDays(Context app) {
		// day0 is the start of today and span is the time passed since then. Today's stays sit at
		// one third and two thirds of span, so they always lie before now. At 12:00, for example,
		// they fall at 04:00 (20 min) and 08:00 (zero length). Yesterday's stay starts 10 h before
		// midnight and lasts 90 min.
		long now = System.currentTimeMillis(), day0 = LocationDataDAO.startOfDay(now), span = now - day0;
		own(app, 39.90, 116.40, day0 - 10 * 3600000L, day0 - 10 * 3600000L + 90 * 60000L);
		own(app, 39.95, 116.45, day0 + span / 3, day0 + span / 3 + 20 * 60000L);
		own(app, 40.00, 116.50, day0 + 2 * span / 3, day0 + 2 * span / 3);
	}

	@Test
	public void ownMapWalksPositionsAndDrawsDays() {
		ownDays(app);
		act = startApp();
		assertEquals(1, map().getMapScreenMarkers().size());
		near(40.00, 116.50, map().getInfoWindowMarker().getPosition());
		assertTrue(info(), info().startsWith("今天 "));
		TextView detail = (TextView) view(R.id.gdmap).findViewById(R.id.info_detail);
		// The info_detail view inside the map repeats the marker's snippet word for word.
		assertEquals(info(), detail.getText().toString());

		click(R.id.getPrevious);
		near(39.95, 116.45, map().getInfoWindowMarker().getPosition());
		// One step back reaches the 20-minute stay, shown as 停20分. Stepping back and forward keeps
		// a single marker on screen.
		assertTrue(info(), info().endsWith(" 停20分"));
		click(R.id.getPrevious);
		assertTrue(info(), info().startsWith("昨天 ") && info().endsWith(" 停1小时30分"));
		click(R.id.getNext);
		near(39.95, 116.45, map().getInfoWindowMarker().getPosition());
		assertEquals(1, map().getMapScreenMarkers().size());

		// today: the day's points, the green line, the car, the camera on the line
		click(R.id.getToday);
		assertEquals(3, map().getMapScreenMarkers().size());
		Polyline line = map().getPolylines().get(0);
		assertEquals(0xFF00FF00, line.getColor());
		assertEquals(2, line.getPoints().size());
		// 39.975,116.475 is the midpoint of today's two stays, 39.95/40.00 and 116.45/116.50.
		near(39.975, 116.475, map().getCameraPosition().target);
		near(39.95, 116.45, map().getInfoWindowMarker().getPosition());
		// The info window starts on the first of today's points; after 4 s of looper time it has
		// moved to the last one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		near(40.00, 116.50, map().getInfoWindowMarker().getPosition());

		click(R.id.getYesterday2);
		// Yesterday's single stay gives a line of one point.
		assertEquals(1, map().getPolylines().get(0).getPoints().size());
		assertTrue(info(), info().startsWith("昨天 "));
		click(R.id.getBYesterday);
		// The day before yesterday has no rows, so a toast appears and no line is drawn.
		assertEquals("无位置数据！", ShadowToast.getTextOfLatestToast());
		assertTrue(map().getPolylines().isEmpty());
	}

	/** Positions another phone uploaded: {lat, lng, start, end}. */
	private void upload(String user, double[]... points) throws Exception {
		StringBuilder a = new StringBuilder("[");
		for (double[] p : points)
			a.append(a.length() > 1 ? "," : "").append(String.format("{\"latitude\":%d,\"longitude\":%d,\"source\":\"gps\","
					+ "\"startTime\":%d,\"endTime\":%d,\"timezone\":\"%s\",\"detector\":\"google\"}",
					(int) (p[0] * 1E6), (int) (p[1] * 1E6), (long) p[2], (long) p[3], TimeZone.getDefault().getID()));
		post("/cell/uploadloc/", "username", user, "locdatas", a + "]");
	}

	private void menu(int group, int child) {
		ExpandableListView lv = (ExpandableListView) act.findViewById(R.id.ui_rightmenu_list);
		// A negative child taps the group row itself instead of one of its members.
		lv.performItemClick(null, lv.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Waits 1.5 s so the server's positions can arrive.
		pump(1500);
	}

	private String title() {
		return ((TextView) act.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	private void markersAt(double... latLng) {
		List<Marker> ms = map().getMapScreenMarkers();
		// Arguments come in lat,lng pairs, so 4 numbers mean 2 markers, compared in the map's list
		// order.
		assertEquals(latLng.length / 2, ms.size());
		for (int i = 0; i < ms.size(); i++)
			near(latLng[2 * i], latLng[2 * i + 1], ms.get(i).getPosition());
	}

	@Test
	public void memberAndGroupMapsAskTheServer() throws Exception {
		// q is a quarter of the time passed today, so the points at q, 2q and 3q always lie in the
		// past.
		long now = System.currentTimeMillis(), day0 = LocationDataDAO.startOfDay(now), q = (now - day0) / 4;
		for (String u : new String[] { "ga", "gb", "gc" })
			signUp(u, "pw123456", u.toUpperCase());
		post("/cell/creategroup/", "username", "ga", "nickname", "一家人");
		// gb and gc ask to join group 1001, and ga answers OK to messages 1 and 2, so both are
		// members before ga logs in.
		post("/cell/joingroup/", "username", "gb", "groupID", "1001", "comment", "");
		post("/ajax/sendmsgresp/", "username", "ga", "webID", "1", "responseCode", "OK");
		post("/cell/joingroup/", "username", "gc", "groupID", "1001", "comment", "");
		post("/ajax/sendmsgresp/", "username", "ga", "webID", "2", "responseCode", "OK");
		// gb has one point 2 h before today began, and two today at q and 2q; the stay at 2q lasts
		// 90 min.
		upload("gb", new double[] { 30.0, 120.0, day0 - 7200000, day0 - 7200000 },
				new double[] { 30.1, 120.1, day0 + q, day0 + q },
				new double[] { 30.2, 120.2, day0 + 2 * q, day0 + 2 * q + 90 * 60000 });
		upload("gc", new double[] { 31.0, 121.0, day0 + q, day0 + q }, new double[] { 31.1, 121.1, day0 + 3 * q, day0 + 3 * q });
		act = startApp();
		login("ga", "pw123456");

		menu(1, 1); // member GB of 一家人
		assertEquals("GB", title());
		markersAt(30.2, 120.2);
		// The member view starts on the member's latest point, here gb's 90-minute stay.
		assertTrue(info(), info().endsWith(" 停1小时30分"));
		click(R.id.getPrevious);
		markersAt(30.1, 120.1);
		click(R.id.getPrevious);
		markersAt(30.0, 120.0);
		click(R.id.getNext);
		markersAt(30.1, 120.1);
		click(R.id.getToday2);
		// getToday2 draws gb's two points from today.
		assertEquals(2, map().getPolylines().get(0).getPoints().size());

		menu(1, -1); // the group: every member's latest, then previous / next per member
		assertTrue(title(), title().endsWith("（1001）"));
		// The group view shows each member's latest point, gb at 30.2 and gc at 31.1, with gb's
		// marker first and titled by its alias.
		markersAt(30.2, 120.2, 31.1, 121.1);
		assertEquals("GB", map().getMapScreenMarkers().get(0).getTitle());
		click(R.id.getPrevious);
		markersAt(30.1, 120.1, 31.0, 121.0);
		click(R.id.getNext);
		markersAt(30.2, 120.2, 31.1, 121.1);
	}

	public static boolean hasText(View v, String text) {
		// Checks the view itself and then searches its children depth first, returning at the
		// first exact text match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (hasText(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Registers the package with the shadow package manager, so the app finds it as installed
		// when offering navigation.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	@Test
	public void statusNoteShowsItsWarnings() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// No active network and GPS switched off are both set before start, so the note is built
		// with these conditions.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		act = startApp();
		pump(2500);
		TextView note = (TextView) view(R.id.note);
		assertEquals(View.VISIBLE, note.getVisibility());
		// The three warnings appear in a fixed order: network, registration, GPS.
		assertEquals(">>>网络不通，无法分享实时位置。\n>>>尚未注册，注册后您将可以与家人实时分享位置。\n>>>GPS未打开，家人将无法知道您的位置。\n",
				note.getText().toString());
	}

	@Test
	public void stepLineShowsServerStepsAndOpensTheChart() throws Exception {
		long now = System.currentTimeMillis();
		signUp("sa", "pw123456", "SA");
		// Step timestamps are sent in seconds; yesterday's is one day of seconds earlier.
		post("/cell/uploadstep/", "username", "sa", "step", "1234", "thedate", StepUtil.getTodayDate(), "timestamp", "" + now / 1000);
		post("/cell/uploadstep/", "username", "sa", "step", "888", "thedate", StepUtil.getYesterdayDate(), "timestamp", "" + (now / 1000 - 86400));
		act = startApp();
		login("sa", "pw123456");
		click(R.id.getDBLatest);
		assertEquals("今天步数：1234", ((TextView) view(R.id.step)).getText().toString());
		click(R.id.getYesterday2);
		assertEquals("昨天步数：888", ((TextView) view(R.id.step)).getText().toString());
		view(R.id.step).performClick();
		Intent chart = shadowOf(act).getNextStartedActivity();
		assertEquals(StepNumberActivity.class.getName(), chart.getComponent().getClassName());
		assertEquals("sa", chart.getStringExtra("curUsername"));
		// The chart receives the user and the step count of the day shown last, here yesterday's
		// 888.
		assertEquals(888, chart.getIntExtra("cur_step_step", 0));
	}

	@Test
	public void infoWindowNavigatesAndMapControlsWork() {
		// A zero-length stay one minute ago, so its marker's window appears at start.
		own(app, 39.90, 116.40, System.currentTimeMillis() - 60000, System.currentTimeMillis() - 60000);
		act = startApp();
		View mapView = view(R.id.gdmap);
		mapView.findViewById(R.id.marker_nav).performClick();
		// With no map app installed, the navigation dialog only says to install one.
		assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请安装百度或者高德地图"));
		install("com.autonavi.minimap");
		install("com.baidu.BaiduMap");
		mapView.findViewById(R.id.marker_nav).performClick();
		Dialog nav = ShadowDialog.getLatestDialog();
		nav.findViewById(R.id.nav_gaode).performClick();
		Intent route = shadowOf(act).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", route.getPackage());
		assertTrue(route.getDataString(), route.getDataString().startsWith("amapuri://route/plan/?dlat=39.90"));
		nav.findViewById(R.id.nav_baidu).performClick();
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().startsWith("baidumap://map/direction?destination=39.90"));
		mapView.findViewById(R.id.baidu_quanjing).performClick();
		Intent pano = shadowOf(act).getNextStartedActivity();
		assertEquals(BaiduQuanjingActivity.class.getName(), pano.getComponent().getClassName());
		// The panorama screen gets the marker's exact latitude, checked to 1e-9.
		assertEquals(map().getInfoWindowMarker().getPosition().latitude, pano.getDoubleExtra("latitude", 0), 1e-9);
		ViewGroup shown = Robolectric.buildActivity(BaiduQuanjingActivity.class, pano).setup().get().findViewById(android.R.id.content);
		assertTrue(((TextView) shown.getChildAt(0)).getText().toString().startsWith("全景位置\n纬度：39.90"));

		click(R.id.mapviewmode);
		assertEquals(AMap.MAP_TYPE_SATELLITE, map().getMapType());
		// A second tap on mapviewmode switches back to the normal map.
		click(R.id.mapviewmode);
		assertEquals(AMap.MAP_TYPE_NORMAL, map().getMapType());
		click(R.id.service);
		assertEquals("服务中心", title());
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServiceFragment);
		click(R.id.goback);
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GDMapShowFragment);
		// Coming back from the service screen restores the Gaode fragment with its single marker.
		assertEquals(1, map().getMapScreenMarkers().size());
	}
}
