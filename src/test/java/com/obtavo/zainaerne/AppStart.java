/*
 * Starts AppServer in-process, points the app and the JVM's HTTP proxy at it, and binds BGService
 * by hand. It then opens the welcome screen and the map screen that screen starts. The main looper
 * is pumped in real time until a map view shows, then the drawn window and the printed title show
 * the result. The server is stopped in a finally block whether or not any step throws.
 */
package com.obtavo.zainaerne;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtavo.zainaerne.activity.BGService;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.StartLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.AppServer;

// The start command (the host's part): the server stand-in on 127.0.0.1, the launcher activity, the
// main looper run until the map screen shows, a screenshot in target/start.png and the visible title.
// Not a test of the normal run: `mvn -B -pl app surefire:test -Dtest=AppStart` (see README).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The port comes from the system property "port", "0" when unset. Every later use reads
		// the bound port back from server.port().
		AppServer server = AppServer.start(Integer.parseInt(System.getProperty("port", "0")));
		try {
			LocApplication.setDCWebaddr("127.0.0.1:" + server.port());
			System.setProperty("http.proxyHost", "127.0.0.1"); // the share picture's hosts; 127.0.0.1 stays direct
			System.setProperty("http.proxyPort", Integer.toString(server.port()));
			LocApplication app = (LocApplication) RuntimeEnvironment.getApplication();
			BGService service = Robolectric.setupService(BGService.class);
			// This makes the app's bindService to BGService get this service's binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BGService.class),
					service.onBind(new Intent(app, BGService.class)));
			StartLoginActivity welcome = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
			// This is the intent the welcome screen started; building the map screen with it
			// passes on its extras and component.
			Intent next = shadowOf(welcome).getNextStartedActivity();
			MapShowActivity map = Robolectric.buildActivity(MapShowActivity.class, next).setup().get();
			View root = map.getWindow().getDecorView();
			long shown = 0;
			// The loop stops at the 10 s deadline or 1 s after a map view first shows; e.g. a view
			// shown at 3.2 s means a stop near 4.2 s.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& (shown == 0 || System.currentTimeMillis() < shown + 1000);) { // then 1 s for the thread's answers
				shadowOf(Looper.getMainLooper()).idle();
				if (shown == 0 && (isShown(root, R.id.gdmap) || isShown(root, R.id.bmapsView)))
					shown = System.currentTimeMillis();
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Math.max keeps the bitmap at least 1x1, as createBitmap rejects a zero size when the
			// view has no layout.
			Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			// This throws if the target directory does not exist.
			try (FileOutputStream o = new FileOutputStream("target/start.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			TextView title = (TextView) map.getActionBar().getCustomView().findViewById(R.id.title);
			System.out.println("The start: server 127.0.0.1:" + server.port() + ", screen " + app.getCurrentContentType()
					+ ", title " + title.getText() + ", screenshot target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	private static boolean isShown(View root, int id) {
		View v = root.findViewById(id);
		// The result is false when the view tree has no view with this id.
		return v != null && v.isShown();
	}
}
