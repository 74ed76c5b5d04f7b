/*
 * Calls the map page's JavaScript bridge methods by reflection. Checks which of the user's own
 * stored positions the app's thread hands back to the map's handler. page clears the recorder,
 * invokes the method, then polls the main looper until the expected replies have arrived.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;

import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JSInterfaceTest extends AppTestBase {

	/**
	 * Installed as the map query handler, so every message the thread sends to the map is
	 * collected here.
	 */
	private final Recorder map = new Recorder();

	/** A call from the map page (only methods marked @JavascriptInterface reach the app); the map's answers. */
	private void page(JSInterface js, String method, String arg, Long... starts) throws Exception {
		// A method without @JavascriptInterface would not be reachable from the page, so the test
		// fails with the method name as its message.
		assertNotNull(method, JSInterface.class.getMethod(method, String.class).getAnnotation(JavascriptInterface.class));
		map.got.clear();
		JSInterface.class.getMethod(method, String.class).invoke(js, arg);
		List<Long> got = new ArrayList<>();
		// Polls at most 100 rounds of 50 ms, rebuilding the list each round from all collected
		// messages with what 47 and obj "OK", until it holds as many start times as expected.
		for (int i = 0; i < 100 && got.size() < starts.length; i++) {
			pump(50);
			got.clear();
			for (Message m : map.got)
				if (m.what == 47 && "OK".equals(m.obj))
					got.add(m.getData().getLong("startTime"));
		}
		// Both the start times and their order must match.
		assertEquals(Arrays.asList(starts), got);
	}

	private static MyLocationData at(long start, int i) {
		// Each point is 1000 latitude units north of the previous one, so no two points share a
		// position; each point lasts one minute.
		return new MyLocationData("anonymous", 39900000 + i * 1000, 116400000, "gps", start, start + 60000, 0,
				"Asia/Shanghai", "google");
	}

	@Test
	public void pageCommandsReachTheThreadAndTheMapGetsTheOwnPositions() throws Exception {
		long day0 = LocationDataDAO.startOfDay(System.currentTimeMillis());
		// Five points: three today one minute apart, one 12 hours before midnight (yesterday) and
		// one 36 hours before (the day before yesterday).
		long t1 = day0 + 60000, t2 = day0 + 120000, t3 = day0 + 180000, yday = day0 - 12 * 3600000, byday = day0 - 36 * 3600000;
		LocationDataDAO dao = new LocationDataDAO(app).open();
		long[] all = {byday, yday, t1, t2, t3};
		for (int i = 0; i < all.length; i++)
			dao.add(at(all[i], i));
		app.getNetdbThread().setGDMapQueryHandler(map);
		JSInterface js = new JSInterface(app, app, new WebView(app), new Recorder());

		page(js, "locationNavCmd", "latest", t3);
		// The map is handed the t2 point; afterwards previous answers t1 and next answers t3.
		js.sendLoc2Web(at(t2, 3));
		page(js, "locationNavCmd", "previous", t1);
		page(js, "locationNavCmd", "next", t3);
		// today answers all three of today's points in time order.
		page(js, "locationNavCmd", "today", t1, t2, t3);
		page(js, "locationNavCmd", "yesterday", yday);
		page(js, "locationNavCmd", "byesterday", byday);
		page(js, "showToast", "最新", t3);
	}
}
