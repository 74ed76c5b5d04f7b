/*
 * Repeats the map-screen scenarios with the Baidu map selected through the "mapselect" preference.
 * The own-position data and the helpers ownDays, hasText and install come from
 * GDMapShowFragmentTest, so changes to those also change these tests. Views are looked up in
 * whichever fragment currently fills the content frame, and marker positions are checked within
 * 0.02°.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapView;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.BaiduQuanjingActivity;
import com.obtavo.zainaerne.activity.MapShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class BDMapShowFragmentTest extends AppTestBase {
	private MapShowActivity act;

	@Before
	public void chooseBaidu() {
		// Written with commit before any test calls startApp, so the preference is in place when
		// the map screen is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mapselect", "baidu").commit();
	}

	private View view(int id) {
		// The lookup runs again on every call, so after navigation it finds views of the new
		// fragment, or throws if that fragment lacks the id.
		return act.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
	}

	private BaiduMap map() {
		return ((MapView) view(R.id.bmapsView)).getMap();
	}

	private void click(int id) {
		view(id).performClick();
		pump(800);
	}

	private String info() {
		return ((TextView) map().getInfoWindow().getView().findViewById(R.id.marker_info)).getText().toString();
	}

	/**
	 * Only the last marker in the map's list is checked, within 0.02°; for example, an expected
	 * 39.95 accepts 39.93 to 39.97.
	 */
	private void lastMarkerNear(double lat, double lng) {
		List<Marker> ms = map().getMarkers();
		assertEquals(lat, ms.get(ms.size() - 1).getPosition().latitude, 0.02);
		assertEquals(lng, ms.get(ms.size() - 1).getPosition().longitude, 0.02);
	}

	@Test
	public void ownMapWalksPositionsAndShowsDayMarkers() {
		GDMapShowFragmentTest.ownDays(app);
		act = startApp();
		assertEquals("baidu_map", app.getCurrentContentType());
		// At start there is one marker, on the latest stay at 40.00,116.50. The camera is centred
		// on it and its window begins with 今天.
		assertEquals(1, map().getMarkers().size());
		lastMarkerNear(40.00, 116.50);
		assertEquals(40.00, map().getMapStatus().target.latitude, 0.02);
		assertTrue(info(), info().startsWith("今天 "));
		click(R.id.getPrevious);
		lastMarkerNear(39.95, 116.45);
		assertTrue(info(), info().endsWith(" 停20分"));
		click(R.id.getPrevious);
		// Two steps back reaches yesterday's 90-minute stay, which the window shows as 停1小时30分.
		assertTrue(info(), info().startsWith("昨天 ") && info().endsWith(" 停1小时30分"));
		click(R.id.getNext);
		lastMarkerNear(39.95, 116.45);

		click(R.id.getDBLatest);
		click(R.id.getToday);
		// After getDBLatest, getToday shows 3 markers, with the latest stay last; getYesterday
		// then brings the count to 4, with yesterday's stay last.
		assertEquals(3, map().getMarkers().size());
		lastMarkerNear(40.00, 116.50);
		click(R.id.getYesterday);
		assertEquals(4, map().getMarkers().size());
		lastMarkerNear(39.90, 116.40);

		// a tapped marker's window: 去这里 without a map app, the panorama with the point
		map().performMarkerClick(map().getMarkers().get(0));
		assertTrue(info(), info().startsWith("今天 "));
		map().getInfoWindow().getView().findViewById(R.id.marker_nav).performClick();
		assertTrue(GDMapShowFragmentTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请安装百度或者高德地图"));
		GDMapShowFragmentTest.install("com.baidu.BaiduMap");
		map().getInfoWindow().getView().findViewById(R.id.marker_nav).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nav_baidu).performClick();
		String route = shadowOf(act).getNextStartedActivity().getDataString();
		// The route starts at the tapped marker's latitude and declares gcj02 coordinates.
		assertTrue(route, route.startsWith("baidumap://map/direction?destination=40.00") && route.contains("coord_type=gcj02"));
		map().getInfoWindow().getView().findViewById(R.id.baidu_quanjing).performClick();
		Intent pano = shadowOf(act).getNextStartedActivity();
		assertEquals(BaiduQuanjingActivity.class.getName(), pano.getComponent().getClassName());
		assertEquals(40.00, pano.getDoubleExtra("latitude", 0), 0.01);

		click(R.id.mapviewmode);
		// Tapping mapviewmode once switches the map to satellite.
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map().getMapType());
	}

	@Test
	public void statusNoteWarnsAndServiceReturnsToTheMap() throws Exception {
		act = startApp();
		pump(2500);
		TextView note = (TextView) view(R.id.note);
		assertEquals(View.VISIBLE, note.getVisibility());
		// About 2.5 s after start the note shows the not-registered warning.
		assertEquals(">>>尚未注册，注册后您将可以与家人实时分享位置。\n", note.getText().toString());

		signUp("bn", "pw123456", "BN");
		login("bn", "pw123456");
		click(R.id.service);
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServiceFragment);
		click(R.id.goback);
		// Going back from the service screen restores the Baidu fragment, and its note then shows
		// the no-group warning for the logged-in user.
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BDMapShowFragment);
		pump(2500);
		assertEquals(">>>未加入任何群组，加入或者新建一个家庭群。\n", ((TextView) view(R.id.note)).getText().toString());
	}
}
