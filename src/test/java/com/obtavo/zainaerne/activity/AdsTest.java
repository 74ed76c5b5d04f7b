package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.R;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends ExtrasTestBase {

	private static int shown(String tag) {
		return logged(tag, "tencent chapin2 onADOpened") + logged(tag, "广告展示") + logged(tag, "FullVideoAd show");
	}

	/** Another start of the map screen (on the map of the setting), and the start-up ad's 2 s. */
	private static MapShowActivity newStart(String mapselect) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mapselect", mapselect).commit();
		nextRandom(false);
		MapShowActivity map = Robolectric.buildActivity(MapShowActivity.class).setup().get();
		nextRandom(true);
		later(2000);
		return map;
	}

	/** The map's step line opens the step screen; its interstitial's 2 s pass. */
	private void stepScreen(MapShowActivity map) throws Exception {
		map.findViewById(R.id.step).performClick();
		nextRandom(true);
		Robolectric.buildActivity(StepNumberActivity.class, next(StepNumberActivity.class.getName())).setup();
		later(2000);
	}

	private static void latestViews(MapShowActivity map, int n) {
		for (int i = 0; i < n; i++) {
			map.findViewById(R.id.getDBLatest).performClick();
			pump(50);
		}
	}

	@Test
	public void usersWhoDontPaySeeTheConfiguredAdsAndAVipSeesNone() throws Exception {
		signUp("ad1", "secret1", "看广告");
		login("ad1", "secret1");
		nextRandom(false);
		ActivityController<MapShowActivity> c = startMap();
		MapShowActivity map = c.get();
		nextRandom(true);
		later(2000);
		// the config: start-up interstitial from tencent, the Gaode map's banner from chuanshanjia
		assertEquals(1, logged("MapShowActivity", "tencent chapin2 onADOpened"));
		assertEquals(1, ((ViewGroup) map.findViewById(R.id.adsBanner)).getChildCount());
		// back within 10 s: no start-up interstitial
		c.pause().stop().restart().resume();
		nextRandom(true);
		later(2000);
		assertEquals(1, logged("MapShowActivity", "tencent chapin2 onADOpened"));

		// refresh interstitial (chuanshanjia full video): views 9..20 → at the 15th and the 20th
		app.gLatestviewcount = 9;
		latestViews(map, 12);
		assertEquals(2, logged("MapShowActivity", "FullVideoAd show"));

		// start-up interstitial from chuanshanjia (on the Baidu map, whose banner is tencent's)
		app.adChapingPlat = "chuanshanjia";
		MapShowActivity bd = newStart("baidu");
		assertEquals(1, logged("MapShowActivity", "广告展示"));
		assertTrue(((ViewGroup) bd.findViewById(R.id.adsBanner)).getChildAt(0) instanceof UnifiedBannerView);
		app.chuanshanjiaADChapingADType = "fullvideo";
		map = newStart("gaode");
		assertEquals(3, logged("MapShowActivity", "FullVideoAd show"));
		stepScreen(map);
		assertEquals(1, logged("StepNumberActivity", "FullVideoAd show"));

		// a VIP gets none
		storeConfirms("t-ad1");
		post("/cell/verifypurchase/", "username", "ad1", "productId", "vip_month", "purchaseToken", "t-ad1", "orderId", "o1");
		login("ad1", "secret1");
		assertFalse(app.isUserExpired());
		int before = shown("MapShowActivity");
		MapShowActivity vip = newStart("gaode");
		app.gLatestviewcount = 15;
		latestViews(vip, 1);
		stepScreen(vip);
		assertEquals(before, shown("MapShowActivity"));
		assertEquals(1, shown("StepNumberActivity"));
		assertEquals(0, ((ViewGroup) vip.findViewById(R.id.adsBanner)).getChildCount());
	}
}
