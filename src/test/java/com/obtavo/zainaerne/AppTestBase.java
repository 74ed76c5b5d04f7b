package com.obtavo.zainaerne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtavo.zainaerne.activity.AESOperator;
import com.obtavo.zainaerne.activity.BGService;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.StartLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import server.AppServer;

// Shared set-up of the app's tests: the server stand-in in-process, the app (and the JVM's HTTP proxy) pointed at it, and the
// host's part (binding BGService, running the main looper while the app's threads answer).
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AppServer server;
	protected LocApplication app;
	/** The map screen that shows, as startApp() or mapAfterLogin() made it. */
	protected ActivityController<MapShowActivity> mapScreen;

	@Before
	public void startServer() {
		server = AppServer.start(0);
		LocApplication.setDCWebaddr("127.0.0.1:" + server.port());
		System.setProperty("http.proxyHost", "127.0.0.1"); // the share picture's hosts; 127.0.0.1 stays direct
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		app = (LocApplication) RuntimeEnvironment.getApplication();
		BGService service = Robolectric.setupService(BGService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BGService.class),
				service.onBind(new Intent(app, BGService.class)));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper for about ms of real time, so that the app's threads can answer. */
	protected static void pump(int ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most ms of real time. */
	protected static void pumpUntil(java.util.function.BooleanSupplier cond, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			pump(50);
	}

	/** The app's first start: the welcome screen hands on to the map screen. */
	protected MapShowActivity startApp() {
		StartLoginActivity welcome = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		mapScreen = Robolectric.buildActivity(MapShowActivity.class, next).setup();
		pump(300);
		return mapScreen.get();
	}

	/**
	 * The map screen that a login form (or sign-up) opens as it closes: the old one goes
	 * (FLAG_ACTIVITY_CLEAR_TOP, no SINGLE_TOP), a fresh one is made; then its status note's first run (2 s).
	 */
	protected MapShowActivity mapAfterLogin(Activity form) {
		pumpUntil(form::isFinishing, 5000);
		Intent i = shadowOf(form).getNextStartedActivity();
		assertEquals(MapShowActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		mapScreen.pause().stop().destroy();
		mapScreen = Robolectric.buildActivity(MapShowActivity.class, i).setup();
		pump(2500);
		return mapScreen.get();
	}

	protected static String enc(String password) {
		try {
			return AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A form POST to the server stand-in, as another person's phone would send it. */
	protected String post(String path, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.toString().getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** The store confirms a purchase token as paid: only test code does (the server stand-in's store answers unpaid). */
	@SuppressWarnings("unchecked")
	protected void storeConfirms(String token) throws Exception {
		java.lang.reflect.Field f = AppServer.class.getDeclaredField("storeConfirmedTokens");
		f.setAccessible(true);
		synchronized (server) {
			((java.util.Set<String>) f.get(server)).add(token);
		}
	}

	protected void signUp(String user, String password, String alias) throws Exception {
		post("/cell/signup/", "username", user, "password", enc(password), "alias", alias);
	}

	/** Sends a request to the app's NetDBHandlerThread as the screens do. */
	protected void send(int what, Object obj, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		if (data != null)
			msg.setData(data);
		app.getNetdbThread().sendMessage(msg);
	}

	/** Logs in through the thread (what=2), as the login form does, and lets the reply land. */
	protected void login(String user, String password) {
		Bundle b = new Bundle();
		b.putString("user", user);
		b.putString("password", enc(password));
		send(2, null, b);
		pumpUntil(() -> user.equals(app.getUsername()) && app.getLogined(), 10000);
		pump(300);
	}

	/** A handler that keeps the last message it got, for tests that stand in for a screen. */
	protected static class Recorder extends Handler {
		public final java.util.List<Message> got = new java.util.ArrayList<>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Message copy = new Message();
			copy.copyFrom(msg);
			got.add(copy);
		}

		public Message last(int what) {
			for (int i = got.size() - 1; i >= 0; i--)
				if (got.get(i).what == what)
					return got.get(i);
			return null;
		}
	}
}
