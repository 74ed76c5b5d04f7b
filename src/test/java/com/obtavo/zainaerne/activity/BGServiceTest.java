/*
 * Binds the background service the way the map screen does and checks its work against the test
 * server. A GPS fix becomes one position of today on the server, with its coordinates stored as
 * whole numbers. Step-counter events become the day's step count. A second place adds a second
 * row, and a pause keeps new places out of the local table. The helper today() runs the service's
 * timer step itself and then polls the server, so each check waits on the upload instead of on a
 * fixed delay.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.dao.LocationDataDAO;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

// The background service as MapShowActivity binds it: the device position into t_myLocData and
// up to the server, and today's steps up to the server.
public class BGServiceTest extends AppTestBase {

	/**
	 * Set by the connection callback once the bind is delivered; it stays null until the pump
	 * after bindService, and today() calls it.
	 */
	private BGService service;

	/** Lets the service detect and upload (as its timer would) until the server has n positions of today. */
	private JSONArray today(int n) throws Exception {
		JSONArray got = new JSONArray();
		// At most 100 rounds of about 100 ms each; if the server never holds n positions, the loop
		// ends with fewer and the caller's size check fails instead of hanging.
		for (int i = 0; i < 100 && got.size() < n; i++) {
			service.setForegroundTimer();
			pump(100);
			// Asks for the user's own track of the day, as both owner and viewer; a reply without
			// locdatas keeps the array from the round before.
			JSONObject o = JSON.parseObject(post("/cell/getloc/", "username", "zhao5", "destusername", "zhao5",
					"type", "day", "day", StepUtil.getTodayDate()));
			got = o.containsKey("locdatas") ? o.getJSONArray("locdatas") : got;
		}
		return got;
	}

	private void at(ShadowLocationManager lm, double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		// Only the last known GPS fix is set and no update reaches listeners, so the service sees
		// the place when it next detects on its own.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	@Test
	public void recordsDevicePositionAndUploadsItWithTodaysSteps() throws Exception {
		signUp("zhao5", "pw", "老赵");
		login("zhao5", "pw");
		// Login completes off the main thread; waits up to 200 × 50 ms for the app to hold the
		// username before anything is uploaded for it.
		for (int i = 0; i < 200 && !"zhao5".equals(app.getUsername()); i++)
			pump(50);
		app.bindService(new Intent(app, BGService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((BGService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Lets the connection callback run so that service is set before the first today().
		pump(50);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sm).addSensor(counter);

		// First place: 39.908722 comes back as 39908722 and 116.397499 as 116397499, degrees times
		// a million, with detector google for the GPS fix.
		at(lm, 39.908722, 116.397499);
		JSONArray points = today(1);
		assertEquals(1, points.size());
		JSONObject first = points.getJSONObject(0).getJSONObject("fields");
		assertEquals(39908722, first.getIntValue("latitude"));
		assertEquals(116397499, first.getIntValue("longitude"));
		assertEquals("google", first.getString("detector"));

		// steps walked at the same place: the stay grows, the steps go up
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
				.setValues(new float[] { 100 }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
				.setValues(new float[] { 420 }).build());
		// Counter readings 100 then 420: the first is the day's base, so today's steps are 420 −
		// 100 = 320.
		JSONObject step = new JSONObject();
		// Polls the server's latest step, calling today(1) between tries so that the service runs
		// a round and uploads the steps.
		for (int i = 0; i < 100 && step.getIntValue("step") == 0; i++) {
			step = JSON.parseObject(post("/ajax/getlasteststep/", "username", "zhao5", "groupID", "0",
					"curUsername", "zhao5"));
			today(1);
		}
		assertEquals(320, step.getIntValue("step"));
		points = today(1);
		assertEquals(1, points.size());
		// Same place again: the one row is kept and its endTime moves past the first upload's.
		assertTrue(points.getJSONObject(0).getJSONObject("fields").getLongValue("endTime") > first.getLongValue("endTime"));

		// a new place is a new row; nothing is recorded while paused
		at(lm, 31.230416, 121.473701);
		// The new place arrives as the second row of today.
		assertEquals(121473701, today(2).getJSONObject(1).getJSONObject("fields").getIntValue("longitude"));
		// Pauses for one minute from now; the third place must then stay out of the local table,
		// whose latest row keeps the second place's longitude.
		service.setPause_until(System.currentTimeMillis() + 60000);
		at(lm, 22.543099, 114.057868);
		today(2);
		assertEquals(121473701, new LocationDataDAO(app).getLatestLoc(null, null, null).getLongitude());
	}
}
