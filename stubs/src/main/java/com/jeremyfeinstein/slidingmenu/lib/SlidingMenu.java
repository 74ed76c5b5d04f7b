// Stand-in for SlidingMenu: a FrameLayout holding the content, the left menu and the right menu; one shows at a time.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private static final String TAG = "SlidingMenu";
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout content;
	private final FrameLayout menu;
	private final FrameLayout secondaryMenu;
	/**
	 * Like the fields below up to behindScrollScale, only stored; the library uses them for menu
	 * sides, dragging, shadows, fading, offset and parallax.
	 */
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private int behindOffset;
	private Drawable shadowDrawable;
	private Drawable secondaryShadowDrawable;
	private float fadeDegree;
	private float behindScrollScale = 0.33f;
	private CanvasTransformer transformer;
	private long openedAt = -1;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		menu = new MenuFrame(context);
		secondaryMenu = new MenuFrame(context);
		addView(content);
		addView(menu);
		addView(secondaryMenu);
		showContent();
	}

	/** Draws a menu through the canvas transformer at how far it is open, while it shows. */
	private class MenuFrame extends FrameLayout {
		MenuFrame(Context context) {
			super(context);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if (transformer == null) {
				super.dispatchDraw(canvas);
				return;
			}
			// Progress comes from elapsed time, not the scroll position the library uses: 125 ms
			// after an animated open it is 0.5; openedAt -1 means fully open.
			float percentOpen = openedAt < 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - openedAt) / 250f);
			int saved = canvas.save();
			transformer.transformCanvas(canvas, percentOpen);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(saved);
			if (percentOpen < 1f)
				postInvalidateOnAnimation();
		}
	}

	private static void put(FrameLayout frame, View v) {
		frame.removeAllViews();
		frame.addView(v);
	}

	private View inflate(int res) {
		return LayoutInflater.from(getContext()).inflate(res, this, false);
	}

	public void setContent(View view) {
		put(content, view);
	}

	public void setMenu(int res) {
		setMenu(inflate(res));
	}

	public void setMenu(View view) {
		put(menu, view);
	}

	public void setSecondaryMenu(int res) {
		put(secondaryMenu, inflate(res));
	}

	/**
	 * The library slides the content aside to uncover a menu beneath; here all frames but the
	 * chosen one are hidden, so nothing slides.
	 */
	private void show(FrameLayout which) {
		content.setVisibility(which == content ? VISIBLE : GONE);
		menu.setVisibility(which == menu ? VISIBLE : GONE);
		secondaryMenu.setVisibility(which == secondaryMenu ? VISIBLE : GONE);
	}

	public void showContent() {
		show(content);
	}

	/** An animated opening takes the menu from closed (0) to open (1) in 250 ms; else it is open at once. */
	private void open(FrameLayout which, boolean animate) {
		openedAt = animate ? SystemClock.uptimeMillis() : -1;
		which.invalidate();
	}

	public void showMenu(boolean animate) {
		if (menu.getChildCount() > 0) {
			show(menu);
			open(menu, animate);
		}
	}

	public void showSecondaryMenu(boolean animate) {
		// As in the library, there is no right menu to show unless one was set.
		if (secondaryMenu.getChildCount() > 0) {
			show(secondaryMenu);
			open(secondaryMenu, animate);
		} else {
			Log.i(TAG, "showSecondaryMenu: no secondary menu");
		}
	}

	public boolean isMenuShowing() {
		return content.getVisibility() != VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu.getVisibility() == VISIBLE;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setShadowDrawable(int res) {
		shadowDrawable = getContext().getResources().getDrawable(res);
	}

	public void setSecondaryShadowDrawable(int res) {
		secondaryShadowDrawable = getContext().getResources().getDrawable(res);
	}

	public void setBehindOffsetRes(int res) {
		behindOffset = getResources().getDimensionPixelOffset(res);
	}

	public int getBehindOffset() {
		return behindOffset;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public float getBehindScrollScale() {
		return behindScrollScale;
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		transformer = t;
		menu.invalidate();
		secondaryMenu.invalidate();
	}
}
