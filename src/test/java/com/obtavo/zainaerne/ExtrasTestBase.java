package com.obtavo.zainaerne;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.TextView;

import com.obtavo.zainaerne.activity.MapShowActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Random;

// Helpers for the map screen's extras: a map screen whose life the test drives, the chance the
// prompts and ads draw, shown dialogs and their buttons, the left menu, the clock.
public abstract class ExtrasTestBase extends AppTestBase {

	/** The app's start as in startApp(), keeping the map screen's controller. */
	protected ActivityController<MapShowActivity> startMap() {
		startApp();
		return mapScreen;
	}

	/** Makes the next Math.random() below 0.01 (low) or above 0.99, as the prompts and ads draw it. */
	protected static void nextRandom(boolean low) throws Exception {
		Math.random();
		Field f = Class.forName("java.lang.Math$RandomNumberGeneratorHolder").getDeclaredField("randomNumberGenerator");
		Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		Random r = (Random) u.getObject(u.staticFieldBase(f), u.staticFieldOffset(f));
		for (long seed = 0; ; seed++) {
			double d = new Random(seed).nextDouble();
			if (low ? d < 0.01 : d > 0.99) {
				r.setSeed(seed);
				return;
			}
		}
	}

	/** Lets ms of the app's clock pass (delayed posts run), then lets the threads answer. */
	protected static void later(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump(200);
	}

	/** Runs the main looper until the app's threads make done true, for at most 5 s. */
	protected static void until(java.util.function.BooleanSupplier done) {
		pumpUntil(done, 5000);
	}

	/** The showing dialog with this title (the app's CustomDialog or an AlertDialog), else null. */
	protected static Dialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			TextView t = d.findViewById(R.id.ui_dialog_title);
			CharSequence s = t != null ? t.getText() : d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : null;
			if (d.isShowing() && s != null && title.equals(s.toString()))
				return d;
		}
		return null;
	}

	/** Taps the dialog's button that shows this text. */
	protected static void press(Dialog d, String text) {
		for (int id : new int[] {R.id.ui_dialog_positive, R.id.ui_dialog_negative, android.R.id.button1, android.R.id.button2}) {
			Button b = d.findViewById(id);
			if (b != null && text.equals(b.getText().toString())) {
				b.performClick();
				pump(100);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Taps a row of the left menu (0 设置, 1 使用说明, 2 意见反馈, 3 版本更新). */
	protected static void leftMenu(MapShowActivity map, int position) {
		ListFragment menu = (ListFragment) map.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu.getListView().performItemClick(null, position, position);
		pump(100);
	}

	/** The next started intent with this action (or to this activity class), skipping others; else null. */
	protected Intent next(String actionOrClass) {
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (actionOrClass.equals(i.getAction())
					|| (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())))
				return i;
		return null;
	}

	/** How many log lines of this tag contain text. */
	protected static int logged(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				n++;
		return n;
	}

	/** Installs an app store, so the app's market intents have a target. */
	protected void installMarket(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(p);
	}
}
