/*
 * Supplies a transformer that shifts the menu down by its height times one minus an ease-out curve
 * of the open fraction, so it rises into place.
 */
package com.obtavo.zainaerne.anim;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

import com.obtavo.zainaerne.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Slides the menu in from below as it opens.
 */
public class CustomSlideAnimation extends CustomAnimation { 
	
	public CustomSlideAnimation() {
		super(R.string.anim_slide, new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				canvas.translate(0, canvas.getHeight()*(1-interp.getInterpolation(percentOpen)));
			}
		});
	}

	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			// Cubic ease-out: t=0 gives 0, t=0.5 gives 0.875, t=1 gives 1.
			t -= 1.0f;
			return t * t * t + 1.0f;
		}
	};
}
