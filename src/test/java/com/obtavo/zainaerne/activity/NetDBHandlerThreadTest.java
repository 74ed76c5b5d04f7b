/*
 * Sends requests to the app's worker thread and checks the replies it posts to the handlers the
 * screens register. A Recorder registered as those handlers collects every reply. await(...) polls
 * that recorder while running the main looper. query(...) clears it, sends one message and returns
 * the first reply of the expected code. shareGroup(...) builds a two-member group through the
 * server endpoints. The tests cover login, the stored-account lookup, own and other users'
 * positions, the group list and invitations.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

// The app's worker thread as the screens use it: requests through send(...), answers to the
// handlers the screens register, the server stand-in in-process.
public class NetDBHandlerThreadTest extends AppTestBase {

	/**
	 * Serves as the handler for whichever screens a test registers. Its got list gathers every
	 * reply and is cleared before a new request.
	 */
	private final Recorder screen = new Recorder();

	/** Runs the main looper until the recorder holds at least n messages of this what (10 s at most). */
	private List<Message> await(int what, int n) {
		List<Message> found = new ArrayList<>();
		// Up to 500 rounds of 20 ms make the 10 s cap. The list is rebuilt from the whole recorder
		// each round, so replies are never counted twice.
		for (int i = 0; i < 500 && found.size() < n; i++) {
			pump(20);
			found.clear();
			for (Message m : screen.got)
				if (m.what == what)
					found.add(m);
		}
		// Fails, naming the reply code, when fewer than n replies arrived.
		assertTrue("replies " + what, found.size() >= n);
		return found;
	}

	/**
	 * Builds a request as the screens do, with the user in obj, the caller's arg1, and a starttime
	 * in the data bundle. Clearing the recorder first drops replies to earlier requests.
	 */
	private Message query(int what, String who, int arg1, long starttime, int reply) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = who;
		msg.arg1 = arg1;
		msg.getData().putLong("starttime", starttime);
		screen.got.clear();
		app.getNetdbThread().sendMessage(msg);
		// Only the first matching reply is returned; callers expecting several replies await them
		// again.
		return await(reply, 1).get(0);
	}

	/** owner makes a group through the server and member joins it by agreeing to the invitation. */
	private int shareGroup(String owner, String member) throws Exception {
		// The creategroup reply is JSON whose groupID names the new group. The invitation and the
		// member's OK response then put both users in it.
		int id = JSON.parseObject(post("/cell/creategroup/", "username", owner, "nickname", "一家人"))
				.getIntValue("groupID");
		post("/cell/inviteuser/", "username", owner, "invitee", member, "groupID", "" + id, "comment", "来");
		post("/ajax/sendmsgresp/", "username", member, "webID", "1", "responseCode", "OK", "responseTime", "0");
		return id;
	}

	@Test
	public void loginStoresAccountAndWrongPasswordIsRefused() throws Exception {
		signUp("li5", "secret", "小李");
		app.getNetdbThread().setMapShowHandler(screen);
		// A wrong password gives reply 11 with arg1 2, and nothing is stored in the login table.
		login("li5", "wrong");
		Message m = await(11, 1).get(0);
		assertEquals(2, m.arg1);
		assertNull(new MyLoginDataDAO(app).open().getLoginInfo());

		screen.got.clear();
		login("li5", "secret");
		m = await(11, 1).get(0);
		assertEquals(1, m.arg1);
		assertEquals("li5", m.getData().getString("username"));
		assertEquals("小李", m.getData().getString("alias"));
		MyLoginData row = new MyLoginDataDAO(app).open().getLoginInfo();
		assertEquals("li5", row.getUsername());
		// The row keeps the enc(...) form of the password, and a successful login turns auto-login
		// on.
		assertEquals(enc("secret"), row.getPass());
		assertEquals(1, row.getAutologin());
		assertEquals("Common", row.getUserType());
	}

	@Test
	public void autoLoginCheckAnswersStoredAccountOrNull() throws Exception {
		app.getNetdbThread().setMapShowHandler(screen);
		// Request 5 with no stored account answers 10 with obj "NULL". After a login it answers
		// "OK" with the stored account's fields.
		send(5, null, null);
		assertEquals("NULL", await(10, 1).get(0).obj);

		signUp("wang5", "pw", "老王");
		login("wang5", "pw");
		screen.got.clear();
		send(5, null, null);
		Message m = await(10, 1).get(0);
		assertEquals("OK", m.obj);
		assertEquals("wang5", m.getData().getString("username"));
		assertEquals(enc("pw"), m.getData().getString("password"));
		assertEquals("老王", m.getData().getString("alias"));
		assertEquals(1, m.getData().getInt("autologin"));
	}

	@Test
	public void ownPositionsComeFromTheDevice() {
		app.getNetdbThread().setMapShowHandler(screen);
		app.getNetdbThread().setGDMapQueryHandler(screen);
		// With no stored rows, request 4 for the own user answers 47 with "NODATA" and also sends
		// a 21 carrying a message text.
		assertEquals("NODATA", query(4, "anonymous", 2, 0, 47).obj);
		assertNotNull(await(21, 1).get(0).getData().getString("message"));

		long now = System.currentTimeMillis();
		LocationDataDAO dao = new LocationDataDAO(app).open();
		// Three points 1 s apart; the latest starts at now - 1000.
		dao.addNew(new MyLocationData("anonymous", 39900000, 116400000, "gps", now - 3000, 0, 0, "Asia/Shanghai", "google"));
		dao.addNew(new MyLocationData("anonymous", 39910000, 116410000, "gps", now - 2000, 0, 0, "Asia/Shanghai", "google"));
		dao.addNew(new MyLocationData("anonymous", 39920000, 116420000, "gps", now - 1000, 0, 0, "Asia/Shanghai", "google"));

		// arg1 2 with starttime 0 returns the latest point, latitude 39920000.
		Bundle latest = query(4, "anonymous", 2, 0, 47).getData();
		assertEquals(39920000, latest.getInt("latitude"));
		assertEquals(116420000, latest.getInt("longitude"));
		assertEquals("google", latest.getString("detector"));
		// From starttime now - 2000, arg1 0 gives the point before it (now - 3000, latitude
		// 39900000) and arg1 1 the one after (start now - 1000). Past the last point the answer is
		// NODATA.
		assertEquals(39900000, query(4, "anonymous", 0, now - 2000, 47).getData().getInt("latitude"));
		assertEquals(now - 1000, query(4, "anonymous", 1, now - 2000, 47).getData().getLong("startTime"));
		assertEquals("NODATA", query(4, "anonymous", 1, now - 1000, 47).obj);

		// Request 65 with arg1 3 returns all three points as one JSON string under locationData.
		Message path = query(65, "anonymous", 3, 0, 66);
		assertEquals("OK", path.getData().getString("retCode"));
		assertEquals(3, JSON.parseObject(path.getData().getString("locationData")).getJSONArray("locdatas").size());
		// Request 4 with arg1 3 instead sends one 47 per point, so three arrive in all.
		query(4, "anonymous", 3, 0, 47);
		assertEquals(3, await(47, 3).size());
	}

	@Test
	public void memberPositionsComeFromTheServerOnlyWhenSharingAGroup() throws Exception {
		signUp("mum5", "pw", "妈妈");
		signUp("kid5", "pw", "孩子");
		long now = System.currentTimeMillis();
		// kid5 uploads two points straight to the server. The second ends at now, and the
		// latest-point reply must return that end time.
		post("/cell/uploadloc/", "username", "kid5", "locdatas", "[{\"latitude\":31200000,\"longitude\":121500000,"
				+ "\"source\":\"gps\",\"startTime\":" + (now - 6000) + ",\"endTime\":" + (now - 5000)
				+ ",\"timezone\":\"Asia/Shanghai\",\"detector\":\"google\"},{\"latitude\":31210000,\"longitude\":121510000,"
				+ "\"source\":\"gps\",\"startTime\":" + (now - 2000) + ",\"endTime\":" + now
				+ ",\"timezone\":\"Asia/Shanghai\",\"detector\":\"google\"}]");
		login("mum5", "pw");
		app.getNetdbThread().setGDMapQueryHandler(screen);
		// Before the two share a group, mum5 is refused: 47 answers NOAUTH, and 66 answers NODATA
		// with the refusal text.
		assertEquals("NOAUTH", query(4, "kid5", 2, 0, 47).obj);
		Bundle refused = query(65, "kid5", 3, 0, 66).getData();
		assertEquals("NODATA", refused.getString("retCode"));
		assertEquals("无权限查看该用户的轨迹！", refused.getString("errorMessage"));

		shareGroup("mum5", "kid5");
		Message latest = query(4, "kid5", 2, 0, 47);
		assertEquals("OK", latest.obj);
		assertEquals("kid5", latest.getData().getString("username"));
		assertEquals(31210000, latest.getData().getInt("latitude"));
		assertEquals(now, latest.getData().getLong("endTime"));

		Message path = query(65, "kid5", 3, 0, 66);
		assertEquals("kid5", path.obj);
		JSONArray points = JSON.parseObject(path.getData().getString("locationData")).getJSONArray("locdatas");
		assertEquals(2, points.size());
		query(4, "kid5", 3, 0, 47);
		// Points come oldest first: longitude 121500000, then 121510000.
		List<Message> day = await(47, 2);
		assertEquals(121500000, day.get(0).getData().getInt("longitude"));
		assertEquals(121510000, day.get(1).getData().getInt("longitude"));
	}

	@Test
	public void groupListArrivesAsClearGroupAndMembers() throws Exception {
		signUp("dad5", "pw", "爸爸");
		signUp("son5", "pw", "儿子");
		int id = shareGroup("dad5", "son5");
		login("dad5", "pw");
		app.getNetdbThread().setGroupManagmentHandler(screen);
		// Request 7 with obj "groupmenagment" answers with a 16, a 12 for the group and a 13 for
		// each member.
		send(7, "groupmenagment", null);
		await(16, 1);
		Bundle group = await(12, 1).get(0).getData();
		assertEquals(id, group.getInt("groupID"));
		assertEquals("一家人", group.getString("nickname"));
		// The owner's auth is 2 in the group reply; the joined member's is 0.
		assertEquals(2, group.getInt("auth"));
		List<Message> members = await(13, 2);
		assertEquals(2, members.size());
		// Members come owner first, then the member who joined.
		assertEquals("dad5", members.get(0).getData().getString("username"));
		assertEquals("儿子", members.get(1).getData().getString("useralias"));
		assertEquals(0, members.get(1).getData().getInt("auth"));
	}

	@Test
	public void inviteAnswersSuccessNoUserAndAlreadyIn() throws Exception {
		signUp("gran5", "pw", "奶奶");
		signUp("aunt5", "pw", "阿姨");
		signUp("cousin5", "pw", "表哥");
		int id = shareGroup("gran5", "aunt5");
		login("gran5", "pw");
		app.getNetdbThread().setGroupManagmentHandler(screen);
		// Three invitations to one group: a user not in it, a name with no account, and the member
		// already in it.
		String[] invitees = { "cousin5", "nobody5", "aunt5" };
		for (String invitee : invitees) {
			Bundle b = new Bundle();
			b.putString("invitee", invitee);
			b.putString("comment", "我是奶奶");
			b.putInt("groupID", id);
			send(19, "groupmenagment", b);
		}
		// Answers are matched to invitees by position, so the worker must answer in the order the
		// requests were sent.
		List<Message> answers = await(20, 3);
		String[] expected = { "SUCCESS", "NOUSER", "ALREADYIN" };
		for (int i = 0; i < 3; i++) {
			assertEquals(invitees[i], answers.get(i).getData().getString("invitee"));
			assertEquals(expected[i], answers.get(i).getData().getString("return"));
			assertEquals(id, answers.get(i).getData().getInt("groupID"));
		}
	}
}
