/*
 * Runs a self-rescheduling tick on the main looper that records the device's last known position
 * and then starts an upload. Screens bind through LocalBinder and switch between
 * setForegroundTimer and setBackgroundTimer; both set the flag that picks the next delay and
 * restart the single tick chain. record either extends the latest t_myLocData row or adds one
 * through LocationDataDAO. upload reads unsynced rows back on a worker thread, posts them, and
 * marks them synced only on an OK retcode; it then posts StepUtil's count for today. A new upload
 * is skipped while the previous worker has not finished.
 */
package com.obtavo.zainaerne.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Background location service: on a timer (frequent while the app shows, every detect_frequency
 * seconds in the background, nothing before pause_until) records the device position into
 * t_myLocData, uploads unsynced rows and today's steps.
 */
public class BGService extends Service {
	private static final String TAG = "BGService";
	private static final String CHANNEL_ID = "bgservice";
	private static final int NOTIFICATION_ID = 1001;
	/** Foreground detection interval, ms. */
	static final long FOREGROUND_INTERVAL = 10000;

	/**
	 * Returned from onBind, so a bound caller can cast to LocalBinder and call the timer setters
	 * on this very instance.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Bound to the main looper, so tick, record and the upload checks all run on the UI thread;
	 * only the network and sync work moves to the worker thread.
	 */
	private final Handler timer = new Handler(Looper.getMainLooper());
	/**
	 * Starts true because onCreate calls setForegroundTimer at once.
	 */
	private boolean foreground = true;
	/**
	 * In seconds: the default 180 gives a 180000 ms delay between background ticks.
	 */
	private int detect_frequency = 180;
	/**
	 * Epoch ms; with 0 the tick's time check always passes, so recording is never paused.
	 */
	private long pause_until = 0;
	/**
	 * Set on the main thread and cleared in the worker's finally block, so it is volatile for the
	 * main thread to see the reset.
	 */
	private volatile boolean uploading = false;
	/**
	 * -1 matches no real count, so the first positive step count is always sent; after that, only
	 * a changed count is sent.
	 */
	private int lastUploadedStep = -1;

	public class LocalBinder extends Binder {
		public BGService getService() {
			return BGService.this;
		}
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The pause only skips recording; upload still runs, so rows recorded before the pause
			// keep syncing.
			if (System.currentTimeMillis() >= pause_until)
				record();
			upload();
			// The delay is chosen after each run, so a mode change takes effect from the next
			// tick. For example, background with detect_frequency 300 waits 300000 ms.
			timer.postDelayed(this, foreground ? FOREGROUND_INTERVAL : detect_frequency * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		// The first tick is posted right away, so a position is taken as soon as the service
		// exists, even before anything binds.
		setForegroundTimer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only on Android O and later is a channel created and the service made foreground; on
		// older versions it stays a plain started service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "位置服务", NotificationManager.IMPORTANCE_LOW));
			Notification n = new Notification.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_menu_mylocation)
					.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
					.setContentText("正在记录位置")
					.build();
			// From Q on, the location foreground service type is passed with the notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			else
				startForeground(NOTIFICATION_ID, n);
		}
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Without this, the main-looper Handler would keep running tick against a destroyed
		// service.
		timer.removeCallbacks(tick);
		super.onDestroy();
	}

	/** Frequent detection while the app shows; the first one now. */
	public void setForegroundTimer() {
		foreground = true;
		// Removing the callbacks first keeps a single tick chain; without it, every switch would
		// add another chain.
		timer.removeCallbacks(tick);
		timer.post(tick);
	}

	/** Detection every detect_frequency seconds. */
	public void setBackgroundTimer() {
		foreground = false;
		timer.removeCallbacks(tick);
		// Unlike the foreground switch, the first background detection waits a full interval.
		timer.postDelayed(tick, detect_frequency * 1000L);
	}

	public void setDetect_frequency(int seconds) {
		// Clamped to at least 1 s, so 0 or a negative value becomes a 1000 ms delay. Only the
		// background chain is restarted, because the foreground interval is fixed.
		detect_frequency = Math.max(1, seconds);
		if (!foreground)
			setBackgroundTimer();
	}

	/** Nothing is recorded before this time (epoch ms). */
	public void setPause_until(long ms) {
		pause_until = ms;
	}

	/** The device's last known position (GPS, else network) into t_myLocData. */
	void record() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		// GPS is tried first; the network provider is asked only when GPS returns null or throws.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				loc = lm.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				Log.i(TAG, "no location from " + provider + ": " + e);
			}
			if (loc != null)
				break;
		}
		if (loc == null)
			return;
		// myLastestCoord is changed in place, so other holders of that object see the new
		// position.
		LocApplication app = (LocApplication) getApplication();
		app.myLastestCoord.latitude = loc.getLatitude();
		app.myLastestCoord.longitude = loc.getLongitude();
		app.myLastestCoord.coordType = "wgs84";
		long now = System.currentTimeMillis();
		// Degrees become integer microdegrees, truncated toward zero: 39.9087123 becomes 39908712.
		MyLocationData data = new MyLocationData(app.getUsername(), (int) (loc.getLatitude() * 1E6),
				(int) (loc.getLongitude() * 1E6), loc.getProvider(), now, now, 0,
				TimeZone.getDefault().getID(), "google");
		LocationDataDAO dao = new LocationDataDAO(this);
		MyLocationData latest = dao.getLatestLoc(null, null, null);
		// The comparison is on microdegree ints, so a move smaller than one microdegree counts as
		// the same place.
		if (latest != null && latest.getLatitude() == data.getLatitude() && latest.getLongitude() == data.getLongitude())
			dao.upLocationTime(data);	// same place: the latest row's endTime grows
		else
			dao.addNew(data);
		Log.i(TAG, "recorded " + data.getLatitude() + "," + data.getLongitude());
	}

	/** Rows with sync=0 to /cell/uploadloc/ (then marked synced) and today's steps to /cell/uploadstep/. */
	void upload() {
		final String user = ((LocApplication) getApplication()).getUsername();
		// The anonymous default user and a missing network skip the whole upload, including steps.
		// The step count is read here on the main thread, before the worker starts.
		if (uploading || user == null || user.equals("anonymous") || !NetDBHandlerThread.isNetworkAvailable())
			return;
		uploading = true;
		final int step = StepUtil.getTodayStep(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					uploadLocations(user);
					if (step > 0 && step != lastUploadedStep) {
						String ret = NetDBHandlerThread.http("/cell/uploadstep/", "username", user,
								"step", Integer.toString(step), "thedate", StepUtil.getTodayDate(),
								"timestamp", Long.toString(System.currentTimeMillis() / 1000),
								"phonemaker", Build.MANUFACTURER);
						// Any response that contains "OK" counts as success. Otherwise
						// lastUploadedStep keeps its old value and the next tick sends the count
						// again.
						if (ret != null && ret.contains("OK"))
							lastUploadedStep = step;
					}
				} catch (Exception e) {
					Log.e(TAG, "upload failed", e);
				} finally {
					uploading = false;
				}
			}
		}).start();
	}

	private void uploadLocations(String user) throws Exception {
		LocationDataDAO dao = new LocationDataDAO(this);
		// At most 100 rows go per call; the rest stay unsynced and are sent on later ticks.
		Cursor c = dao.getUnSync(100);
		JSONArray rows = new JSONArray();
		List<Integer> ids = new ArrayList<>();
		while (c.moveToNext()) {
			// The ids are kept in the same order as the JSON rows, so exactly the posted rows are
			// marked later.
			ids.add(c.getInt(c.getColumnIndex("id")));
			JSONObject row = new JSONObject();
			row.put("latitude", c.getInt(c.getColumnIndex("latitude")));
			row.put("longitude", c.getInt(c.getColumnIndex("longitude")));
			row.put("source", c.getString(c.getColumnIndex("source")));
			row.put("startTime", c.getLong(c.getColumnIndex("startTime")));
			row.put("endTime", c.getLong(c.getColumnIndex("endTime")));
			// The timezone sent is the device's current default, not the one stored with the row.
			row.put("timezone", TimeZone.getDefault().getID());
			row.put("detector", "google");
			rows.put(row);
		}
		c.close();
		// With no unsynced rows, nothing is posted.
		if (ids.isEmpty())
			return;
		String ret = NetDBHandlerThread.http("/cell/uploadloc/", "username", user, "locdatas", rows.toString());
		// A reply that is not JSON throws, and upload's catch logs it. Any retcode other than OK
		// leaves the rows unsynced, so they are sent again next time.
		if (ret != null && "OK".equals(new JSONObject(ret).optString("retcode")))
			for (int id : ids)
				dao.upSync(user, 1, id);
	}
}
