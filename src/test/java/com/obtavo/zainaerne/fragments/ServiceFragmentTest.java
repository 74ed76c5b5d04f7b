/*
 * Opens the service page from the left menu entry at index 2 and submits feedback. The page checks
 * the text length on the phone, sends the accepted feedback to the server, and then goes back to
 * the map.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ServiceFragmentTest extends ExtrasTestBase {

	@Test
	public void feedbackOfTenCharactersReachesTheServerAndAShorterOneIsRefused() throws Exception {
		signUp("fb1", "secret1", "反馈者");
		login("fb1", "secret1");
		nextRandom(false);
		MapShowActivity map = startMap().get();
		leftMenu(map, 2);
		assertEquals("service", app.getCurrentContentType());
		EditText comments = map.findViewById(R.id.comments);
		View submit = map.findViewById(R.id.submitComment);
		((EditText) map.findViewById(R.id.contact)).setText("fb1@example.com");
		comments.setText("太慢了");
		submit.performClick();
		pump(500);
		// Three characters are refused on the phone, and the toast reports the current count;
		// nothing reaches the server.
		assertEquals("意见内容需要长于10个字符, 小于200字符，目前字符数: 3", ShadowToast.getTextOfLatestToast());
		assertTrue(server.feedbacks().isEmpty());

		// Fourteen characters pass the length check, so the feedback is posted with the username,
		// the contact and the comments.
		comments.setText("轨迹回放很好用，希望再快一点");
		submit.performClick();
		until(() -> !server.feedbacks().isEmpty());
		List<JSONObject> sent = server.feedbacks();
		assertEquals(1, sent.size());
		assertEquals("fb1", sent.get(0).getString("username"));
		assertEquals("fb1@example.com", sent.get(0).getString("contact"));
		assertEquals("轨迹回放很好用，希望再快一点", sent.get(0).getString("comments"));

		// The back button returns the content to the gaode_map screen.
		map.findViewById(R.id.goback).performClick();
		pump(200);
		assertEquals("gaode_map", app.getCurrentContentType());
	}
}
