package com.obtavo.zainaerne.StepUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Today's steps from the step-counter sensor: the first counter value seen each day is kept as
 * that day's base, today's steps are the latest value minus the base. Days are "yyyy-MM-dd".
 */
public class StepUtil {
	private static final String TAG = "StepUtil";
	private static final String PREFS = "steputil";

	private static SensorManager registeredManager;
	private static SharedPreferences prefs;

	static final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.values != null && event.values.length > 0)
				onCounter((int) event.values[0]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	static synchronized void onCounter(int counter) {
		if (prefs == null)
			return;
		String today = getTodayDate();
		int base = prefs.getInt("base", 0), last = prefs.getInt("last", 0);
		if (!today.equals(prefs.getString("baseDate", null)))
			base = counter; // the first value seen today
		else if (counter < last)
			base -= last; // the counter restarted (reboot): keep today's steps so far
		prefs.edit().putString("baseDate", today).putInt("base", base).putInt("last", counter).apply();
		Log.i(TAG, "step counter " + counter + ", base " + base);
	}

	/** Listens to the step counter (once per SensorManager); false when there is none. */
	private static synchronized boolean register(Context context) {
		SensorManager sm = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		if (sensor == null)
			return false;
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sm != registeredManager && sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL))
			registeredManager = sm;
		return true;
	}

	public static boolean isSupportStep(Context context) {
		return register(context);
	}

	/** Today's steps, 0 when unsupported or nothing was counted today. */
	public static int getTodayStep(Context context) {
		if (!register(context) || !getTodayDate().equals(prefs.getString("baseDate", null)))
			return 0;
		return Math.max(0, prefs.getInt("last", 0) - prefs.getInt("base", 0));
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	public static String getTodayDate() { return day(0); }
	public static String getYesterdayDate() { return day(-1); }
	public static String getBYesterdayDate() { return day(-2); }
}
