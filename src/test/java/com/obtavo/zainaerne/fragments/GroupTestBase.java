package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;

import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Helpers of the group and message-center tests: other people's phones (the server's endpoints),
// the app's lists, menus and dialogs.
abstract class GroupTestBase extends AppTestBase {
	static final String PW = "secret1";

	/** Signs up users (alias: name + "的昵称"). */
	void users(String... names) throws Exception {
		for (String n : names)
			signUp(n, PW, n + "的昵称");
	}

	MapShowActivity startAs(String user) {
		MapShowActivity map = startApp();
		login(user, PW);
		settle();
		return map;
	}

	/** Waits until the app's thread has done the requests queued so far and their answers landed (3 rounds). */
	void settle() {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			new Handler(app.getNetdbThread().getLooper()).post(done::countDown);
			try {
				assertTrue(done.await(30, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump(50);
		}
	}

	/** Runs the main looper until cond holds (the screens' own background tasks), at most 30 s. */
	static void until(BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean(); pump(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	int createGroup(String owner, String nickname) throws Exception {
		return JSON.parseObject(post("/cell/creategroup/", "username", owner, "nickname", nickname)).getIntValue("groupID");
	}

	/** The owner invites user, who agrees. */
	void addMember(String owner, int groupID, String user) throws Exception {
		post("/cell/inviteuser/", "username", owner, "invitee", user, "groupID", "" + groupID, "comment", "");
		JSONArray got = messages(user).getJSONArray("received");
		post("/ajax/sendmsgresp/", "username", user, "webID", got.getJSONObject(got.size() - 1).getString("pk"),
				"responseCode", "OK", "responseTime", "" + System.currentTimeMillis());
	}

	/** The user's group as the server keeps it (null when not a member). */
	JSONObject group(String user, int groupID) throws Exception {
		for (Object o : JSON.parseObject(post("/cell/grouplist/", "username", user)).getJSONArray("groups"))
			if (((JSONObject) o).getIntValue("groupID") == groupID)
				return (JSONObject) o;
		return null;
	}

	JSONObject member(String user, int groupID, String who) throws Exception {
		for (Object o : group(user, groupID).getJSONArray("members"))
			if (((JSONObject) o).getString("username").equals(who))
				return (JSONObject) o;
		return null;
	}

	/** The user's messages (sent, received), fetched with the user's own session. */
	JSONObject messages(String user) throws Exception {
		String base = "http://127.0.0.1:" + server.port();
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/cell/login/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + user + "&password=" + URLEncoder.encode(enc(PW), "UTF-8")).getBytes());
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(base + "/ajax/getwebmc/?user=" + user).openConnection();
		c.setRequestProperty("Cookie", cookie);
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return JSON.parseObject(s.next());
		}
	}

	JSONObject lastReceived(String user) throws Exception {
		JSONArray got = messages(user).getJSONArray("received");
		return got.getJSONObject(got.size() - 1).getJSONObject("fields");
	}

	static ExpandableListView list(Fragment f, int id) {
		return (ExpandableListView) f.getView().findViewById(id);
	}

	static ExpandableListView rightList(MapShowActivity map) {
		return list(map.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two), R.id.ui_rightmenu_list);
	}

	static Fragment content(MapShowActivity map) {
		return map.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static long packed(int group, int child) {
		return child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
	}

	/** Taps a group row (child < 0) or a child row. */
	void tap(ExpandableListView list, int group, int child) {
		list.performItemClick(null, list.getFlatListPosition(packed(group, child)), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settle();
	}

	static View row(ExpandableListView list, int group, int child) {
		return child < 0 ? list.getExpandableListAdapter().getGroupView(group, true, null, list)
				: list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/** Presses the app's dialog's OK button and lets the answers land. */
	void ok(Dialog d) {
		d.findViewById(R.id.ui_dialog_positive).performClick();
		settle();
	}

	/** A long press on a row of the fragment's list: the context menu the fragment builds. */
	static ContextMenuBuilder longPress(Fragment f, ExpandableListView list, int group, int child) {
		ContextMenuBuilder menu = new ContextMenuBuilder(f.getActivity());
		ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, packed(group, child), 0);
		menu.setCurrentMenuInfo(info);
		f.onCreateContextMenu(menu, list, info);
		return menu;
	}

	static String titles(ContextMenuBuilder menu) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			s.append(menu.getItem(i).getTitle()).append('|');
		return s.toString();
	}

	/** Chooses the menu item whose title starts with text. */
	static void choose(Fragment f, ContextMenuBuilder menu, String text) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().startsWith(text)) {
				f.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError(text + " not in " + titles(menu));
	}
}
