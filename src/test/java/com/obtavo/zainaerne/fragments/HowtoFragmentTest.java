/*
 * Opens the guide from the left menu entry at index 1. Checks that the content switches to "howto"
 * and that the web view loads the user-guide URL from the app's resources, with JavaScript
 * enabled.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;

import org.junit.Test;

public class HowtoFragmentTest extends ExtrasTestBase {

	@Test
	public void theGuideFromTheLeftMenuLoadsTheUserGuidePageOfTheSettings() throws Exception {
		nextRandom(false);
		MapShowActivity map = startMap().get();
		leftMenu(map, 1);
		assertEquals("howto", app.getCurrentContentType());
		WebView web = map.findViewById(R.id.webView);
		// shadowOf(web) exposes the last URL handed to the WebView, because Robolectric does not
		// render the page.
		assertEquals(app.getString(R.string.cfg_userguide_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}
}
