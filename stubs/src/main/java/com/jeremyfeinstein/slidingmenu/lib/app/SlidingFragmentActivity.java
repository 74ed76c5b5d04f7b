// Stand-in for SlidingMenu's SlidingFragmentActivity: a support FragmentActivity whose window holds a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;
	private boolean slidingActionBarEnabled = true;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		SlidingMenu sm = getSlidingMenu();
		sm.setContent(LayoutInflater.from(this).inflate(layoutResID, sm, false));
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	/**
	 * The flag is only stored here, while in the library it decides whether the action bar slides
	 * with the content.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
		slidingActionBarEnabled = enabled;
	}

	public boolean isSlidingActionBarEnabled() {
		return slidingActionBarEnabled;
	}

	@Override
	public void onBackPressed() {
		// As in the library, Back first closes an open menu.
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
