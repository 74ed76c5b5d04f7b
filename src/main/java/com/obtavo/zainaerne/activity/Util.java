/*
 * Gathers static helpers the screens call directly: day labels and time formatting, version and
 * package checks, app-store choice, location-service checks with settings dialogs, one shared
 * loading dialog, a share chooser, coordinate conversion, a blocking URL fetch, bitmap encoding,
 * and device id and foreground checks. The helpers work alone except that getInstallAppMarkets
 * uses isAvilible in MARKETS order, both location dialogs build on showSettingsDialog, and
 * showLoadingDialog and dismissLoadingDialog share the static loadingDialog.
 */
package com.obtavo.zainaerne.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtavo.zainaerne.model.MyLatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Static helpers shared by the screens. */
public class Util {
	private static final String TAG = "Util";

	/** App stores, in the order they are preferred. */
	private static final String[] MARKETS = {"com.tencent.android.qqdownloader", "com.huawei.appmarket",
			"com.xiaomi.market", "com.oppo.market", "com.bbk.appstore", "com.android.vending"};

	/**
	 * At most one loading dialog is tracked; this static field holds it between showLoadingDialog
	 * and dismissLoadingDialog, which different screens may call.
	 */
	private static ProgressDialog loadingDialog;

	/** Callbacks of the share dialog, each with the shared URL. */
	public interface SharedListener {
		/**
		 * showSharedDialog calls only sharedToWXFriend and sharedToWXFriendCircle.
		 */
		void sharedToWXFriend(String url);
		void sharedToWXFriendCircle(String url);
		void sharedToWXCollect(String url);
		void sharedToQQFriend(String url);
		void sharedToQQZone(String url);
		void sharedToSina(String url);
	}

	/** "今天", "昨天" or "前天" for an epoch-ms time, else null. */
	public static String getDayDescribe(long millis) {
		// The calendar starts at today's local midnight and steps back one day per label, so each
		// test is a window from midnight to midnight plus 24 h. E.g. 10:00 yesterday misses
		// today's window, falls in the second and gives 昨天; a future time or one from three days
		// back gives null.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String[] labels = {"今天", "昨天", "前天"};
		for (String label : labels) {
			if (millis >= c.getTimeInMillis() && millis < c.getTimeInMillis() + 86400000L)
				return label;
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return null;
	}

	/** An epoch-seconds time as "yyyy-MM-dd HH:mm:ss". */
	public static String timestamp2Text(long seconds) {
		// Takes seconds, not milliseconds; the formatter uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version when this package cannot be looked up.
			return 0;
		}
	}

	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The installed app stores, preferred first. */
	public static List<String> getInstallAppMarkets(Context context) {
		List<String> list = new ArrayList<>();
		for (String pkg : MARKETS) {
			if (isAvilible(context, pkg))
				list.add(pkg);
		}
		return list;
	}

	/** The store to open, or null when none is installed. */
	public static String selectMarket(List<String> markets) {
		// The first entry wins, which for a list from getInstallAppMarkets is the earliest in
		// MARKETS order; null or empty gives null.
		return (markets == null || markets.isEmpty()) ? null : markets.get(0);
	}

	public static boolean isLocServiceEnable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or network location counts as on; a missing LocationManager counts as off.
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public static void showLocServiceDialog(final Context context) {
		showSettingsDialog(context, "定位服务未开启", "请打开系统定位服务，以便记录和分享您的位置",
				new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static void showLocIgnoredDialog(final Context context) {
		showSettingsDialog(context, "定位权限被禁止", "请在应用设置中允许定位权限，以便记录和分享您的位置",
				new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + context.getPackageName())));
	}

	private static void showSettingsDialog(final Context context, String title, String message, final Intent intent) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton("取消", null)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// NEW_TASK lets the settings screen start even when `context` is not an
						// activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).show();
	}

	public static void showLoadingDialog(Context context) {
		// Any earlier dialog is dismissed first so the static field never drops its hold on one
		// that is still open.
		dismissLoadingDialog(context);
		try {
			// show can throw, e.g. for a context whose window is gone; the field is then null, so
			// a later dismiss has nothing to do.
			loadingDialog = ProgressDialog.show(context, null, "加载中...", true, true);
		} catch (Exception e) {
			Log.i(TAG, "showLoadingDialog: " + e);
			loadingDialog = null;
		}
	}

	public static void dismissLoadingDialog(Context context) {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				Log.i(TAG, "dismissLoadingDialog: " + e);
			}
			loadingDialog = null;
		}
	}

	/** Share chooser: WeChat friend or moments; the choice calls the listener with the URL. */
	public static void showSharedDialog(Context context, final String url, final SharedListener listener) {
		new AlertDialog.Builder(context).setTitle("分享到")
				.setItems(new String[] {"微信好友", "微信朋友圈"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Any index other than 0 means the second item.
						if (which == 0)
							listener.sharedToWXFriend(url);
						else
							listener.sharedToWXFriendCircle(url);
					}
				}).setNegativeButton("取消", null).show();
	}

	/** WGS84 to GCJ-02 (the offset applies only inside China). */
	public static MyLatLng convertGPS2GCJ02(Context context, double lat, double lng) {
		MyLatLng r = new MyLatLng(lat, lng);
		r.coordType = "gcj02";
		// Points outside this latitude and longitude box come back unchanged, though still tagged
		// gcj02.
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return r;
		final double a = 6378245.0, ee = 0.00669342162296594323, pi = Math.PI;
		// The offsets are polynomials and sine series in x and y, the distances in degrees of
		// longitude and latitude from the point (105, 35).
		double x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		// The last two lines turn the offsets into degrees by dividing by the meridian radius a(1
		// − ee)/(magic·sqrtMagic) and the parallel radius a/sqrtMagic·cos(lat), and multiplying by
		// 180/π.
		double radLat = lat / 180.0 * pi;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		r.latitude = lat + (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		r.longitude = lng + (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		return r;
	}

	/** The bytes at a URL (GET), or null on failure. Blocking: call off the main thread. */
	public static byte[] getHtmlByteArray(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any status other than 200, a 5 s timeout on connect or read, or any exception gives
			// null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			conn.disconnect();
			return out.toByteArray();
		} catch (Exception e) {
			Log.i(TAG, "getHtmlByteArray " + url + ": " + e);
			return null;
		}
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect; with needRecycle the bitmap is freed
		// after compressing and the caller must not draw it afterwards.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}

	public static float getFontScale(Context context) {
		return context.getResources().getConfiguration().fontScale;
	}

	/** The device IMEI where readable, else the ANDROID_ID. */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		// The IMEI is tried only below API 29 and with READ_PHONE_STATE; from API 29 ordinary apps
		// cannot read it, so the ANDROID_ID is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			try {
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				Log.i(TAG, "getIMEI: " + e);
			}
		}
		if (id == null || id.equals(""))
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty string, never null, comes back when no id is found.
		return id == null ? "" : id;
	}

	/** Whether this app's process is the foreground one. */
	public static boolean isAppForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo p : list) {
			// The first process matching this pid or the package name decides; a match with any
			// importance other than foreground gives false.
			if (p.pid == Process.myPid() || context.getPackageName().equals(p.processName))
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}
}
