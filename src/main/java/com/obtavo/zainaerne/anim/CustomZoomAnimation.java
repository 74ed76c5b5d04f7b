/*
 * Supplies a transformer that scales the menu about its centre, linearly from 0.75 when closed to
 * 1.0 fully open.
 */
package com.obtavo.zainaerne.anim;

import android.graphics.Canvas;

import com.obtavo.zainaerne.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Zooms the menu from 75% to full size as it opens.
 */
public class CustomZoomAnimation extends CustomAnimation {
	
	public CustomZoomAnimation() {
		super(R.string.anim_zoom, new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// At half open: 0.75 + 0.5 * 0.25 = 0.875.
				final float scale = (float) (0.75 + percentOpen * 0.25);
				canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
		});
	}
}
