package com.obtavo.zainaerne.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

// Native graphics: the menu is drawn through a real canvas.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationScreensTest extends AppTestBase {

	/** A canvas that keeps the first vertical shift and scale drawn through it (the transformer's). */
	static class Probe extends Canvas {
		Float dy, scale;

		Probe() {
			super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void translate(float x, float y) {
			dy = dy == null ? y : dy;
			super.translate(x, y);
		}

		@Override
		public void scale(float sx, float sy) {
			scale = scale == null ? sx : scale;
			super.scale(sx, sy);
		}
	}

	/** Opens the screen, checks its list, opens the left menu and draws it closed, half open and open. */
	private Probe[] open(Class<? extends BaseActivity> screen, int title) {
		BaseActivity act = Robolectric.buildActivity(screen).setup().get();
		pump(100);
		assertEquals(app.getString(title), act.getTitle().toString());
		ListFragment list = (ListFragment) act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(4, list.getListAdapter().getCount());
		assertEquals("使用说明", list.getListAdapter().getItem(1));
		act.findViewById(R.id.lefticon).performClick();
		View menu = act.getSlidingMenu().getChildAt(1);
		Probe[] drawn = {new Probe(), new Probe(), new Probe()};
		for (int i = 0; i < drawn.length; i++) {
			menu.draw(drawn[i]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
		}
		return drawn;
	}

	@Test
	public void slideScreenShowsItsListAndSlidesTheMenuUpWhileItOpens() {
		Probe[] p = open(CustomSlideAnimation.class, R.string.anim_slide);
		assertEquals(200f, p[0].dy, 0.01f);
		assertEquals(25f, p[1].dy, 0.01f);
		assertEquals(0f, p[2].dy, 0.01f);
	}

	@Test
	public void zoomScreenShowsItsListAndGrowsTheMenuWhileItOpens() {
		Probe[] p = open(CustomZoomAnimation.class, R.string.anim_zoom);
		assertEquals(0.75f, p[0].scale, 0.001f);
		assertEquals(0.875f, p[1].scale, 0.001f);
		assertNull(p[2].scale); // open: no scaling left
	}
}
