/*
 * Runs the app's network and database requests one at a time on a single background looper.
 * Screens post numbered requests through sendMessage; handle dispatches on the number, calls the
 * server through http, updates the local tables through the DAOs, and answers with numbered
 * messages to whichever screen handlers are registered. A reply is dropped when its target handler
 * is null, except replies for the map screen, which are queued in heldMapReplies until
 * setMapShowHandler supplies a handler. The static http and isNetworkAvailable depend on the
 * application that the constructor stores.
 */
package com.obtavo.zainaerne.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obtavo.zainaerne.dao.GroupDAO;
import com.obtavo.zainaerne.dao.GroupMemberDAO;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MessageCenterDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.dao.SysConfigDAO;
import com.obtavo.zainaerne.model.MyLocationData;
import com.obtavo.zainaerne.model.MyLoginData;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The app's one worker thread: takes the screens' requests, talks to the server and
 * the DAOs, and answers the registered handlers.
 */
public class NetDBHandlerThread extends HandlerThread {
	private static final String TAG = "NetDBHandlerThread";

	/**
	 * Static so the static http and isNetworkAvailable can read the session and the connectivity
	 * service; it is set only by the constructor.
	 */
	private static LocApplication app;
	private Handler handler;
	/**
	 * These are set from screen threads and read on this thread; a null handler means replies for
	 * that screen are discarded.
	 */
	private volatile Handler mapShowHandler, baseActivityHandler, bdMapQueryHandler, gdMapQueryHandler,
			groupManagmentHandler, rightMenuHandler;
	/**
	 * Map replies that arrive while mapShowHandler is null, kept in arrival order.
	 */
	private final List<Message> heldMapReplies = new ArrayList<>();

	public NetDBHandlerThread(LocApplication app) {
		super(TAG);
		NetDBHandlerThread.app = app;
	}

	/** Queues a request onto this thread (safe right after start()). */
	public synchronized void sendMessage(Message msg) {
		// Built lazily on the first request; getLooper waits for the looper of a started thread,
		// so start() must come before the first sendMessage. The method is synchronized, so only
		// one handler is created.
		if (handler == null) {
			handler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message m) {
					// Catching here keeps one failing request from ending the looper and with it
					// every later request.
					try {
						handle(m);
					} catch (Exception e) {
						Log.e(TAG, "request " + m.what + " failed", e);
					}
				}
			};
		}
		handler.sendMessage(msg);
	}

	/** null while a login opens a fresh map screen: the map's replies wait for the handler it sets. */
	public synchronized void setMapShowHandler(Handler h) {
		mapShowHandler = h;
		// Held replies are flushed oldest first; replyMap holds the same lock, so no new reply can
		// slip in between the queue and the handler.
		while (h != null && !heldMapReplies.isEmpty())
			h.sendMessage(heldMapReplies.remove(0));
	}
	public void setBaseActivityHandler(Handler h) { baseActivityHandler = h; }
	/** A closed screen's handler goes; one that a newer screen has set stays. */
	public void unsetBaseActivityHandler(Handler h) { if (baseActivityHandler == h) baseActivityHandler = null; }
	public void setBDMapQueryHandler(Handler h) { bdMapQueryHandler = h; }
	public void setGDMapQueryHandler(Handler h) { gdMapQueryHandler = h; }
	public void setGroupManagmentHandler(Handler h) { groupManagmentHandler = h; }
	public void setRightMenuHandler(Handler h) { rightMenuHandler = h; }

	public static boolean isNetworkAvailable() {
		if (app == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or active network counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET (no fields) or form POST (name, value, ...) to the app's server with the session cookie;
	 * the body on HTTP 200, else null. A sessionid cookie in the answer becomes the app's session.
	 */
	static String http(String path, String... kv) {
		try {
			BasicHttpParams params = new BasicHttpParams();
			// Connecting may take up to 3 s and each read up to 5 s before an exception ends in
			// the catch and null.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			DefaultHttpClient client = new DefaultHttpClient(params);
			String url = "http://" + LocApplication.getDCWebaddr() + path;
			HttpRequestBase request;
			// With no pairs the request is a GET, so a query string must already be in the path,
			// as in fetchMessages.
			if (kv.length == 0) {
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				List<NameValuePair> fields = new ArrayList<>();
				// The arguments are read as name/value pairs, a trailing odd name is ignored, and
				// pairs with a null value are left out. For example ("a","1","b",null) posts only
				// a=1, which lets callers pass optional fields unchecked.
				for (int i = 0; i + 1 < kv.length; i += 2)
					if (kv[i + 1] != null)
						fields.add(new BasicNameValuePair(kv[i], kv[i + 1]));
				post.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
				request = post;
			}
			if (app != null && app.getSessionid() != null)
				request.setHeader("Cookie", "sessionid=" + app.getSessionid());
			HttpResponse response = client.execute(request);
			// On a non-200 status the body and any new session cookie are ignored.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			for (Header h : response.getHeaders("Set-Cookie")) {
				String v = h.getValue();
				if (app != null && v.startsWith("sessionid=")) {
					int end = v.indexOf(';');
					// Ten is the length of "sessionid=", so "sessionid=abc; Path=/" stores abc; a
					// cookie with no ';' keeps the rest of the value.
					app.setSessionid(v.substring(10, end < 0 ? v.length() : end));
					app.setCookies(client.getCookieStore().getCookies());
				}
			}
			Log.i(TAG, path + " -> " + body);
			return body;
		} catch (Exception e) {
			Log.i(TAG, path + " failed: " + e);
			return null;
		}
	}

	private static JSONObject json(String body) {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}

	private static String str(JSONObject o, String key) {
		// isNull holds for a missing key as well as for JSON null, so both give null and never the
		// text "null".
		return o.isNull(key) ? null : o.optString(key);
	}

	private static Message message(int what, int arg1, Object obj, Bundle data) {
		// The message has no target; arg2 is always 0.
		Message m = Message.obtain(null, what, arg1, 0, obj);
		if (data != null)
			m.setData(data);
		return m;
	}

	private void reply(Handler h, int what, int arg1, Object obj, Bundle data) {
		// With no registered handler the reply is simply lost.
		if (h != null)
			h.sendMessage(message(what, arg1, obj, data));
	}

	/**
	 * Synchronized with setMapShowHandler, so a reply is either sent to the current handler or
	 * queued for the next one, never lost.
	 */
	private synchronized void replyMap(int what, int arg1, Object obj, Bundle data) {
		Message m = message(what, arg1, obj, data);
		if (mapShowHandler != null)
			mapShowHandler.sendMessage(m);
		else
			heldMapReplies.add(m);
	}

	/** Replies to "groupmenagment" requests go to group management, the others to the right menu. */
	private Handler target(Object tag) {
		return "groupmenagment".equals(tag) ? groupManagmentHandler : rightMenuHandler;
	}

	private void handle(Message msg) {
		Bundle b = msg.getData();
		// May be null before anyone has logged in.
		String me = app.getUsername();
		Log.i(TAG, "request " + msg.what + " obj " + msg.obj);
		switch (msg.what) {
		case 2:
			login(b.getString("user"), b.getString("password"));
			break;
		case 5:
			// The stored login is answered first; the version check follows without a reply.
			storedLogin();
			checkApp(false);
			break;
		case 15:
			checkApp(true);
			break;
		case 4:
		case 65:
			locationQuery(msg);
			break;
		case 7:
		case 100:
			// Defaults to the current user when the request gives no username; the messages are
			// refreshed after the group list has been answered.
			groupList(msg.obj, b.getString("username", me));
			fetchMessages();
			break;
		case 16: {
			JSONObject o = json(http("/cell/creategroup/", "username", me, "nickname", b.getString("nickname")));
			// Only success is answered: the list is reloaded for the requester and 52 goes to
			// BaseActivity, while a failure sends nothing.
			if (o != null && "OK".equals(o.optString("retcode"))) {
				groupList(msg.obj, me);
				reply(baseActivityHandler, 52, 0, "OK", null);
			}
			break;
		}
		case 50: {
			JSONObject o = json(http("/cell/joingroup/", "username", me, "groupID",
					Integer.toString(b.getInt("groupID")), "comment", b.getString("comment")));
			// The server's retcode is passed on, or "FAILED" when there was no usable answer.
			reply(baseActivityHandler, 54, 0, o == null ? "FAILED" : o.optString("retcode"), null);
			break;
		}
		// Each line gives the path, the reply number and the Bundle fields to post; the member
		// comment (10) replies with 3.
		case 19: groupOp(msg, "/cell/inviteuser/", 20, "invitee", "comment"); break;
		case 21: groupOp(msg, "/cell/quitgroup/", 22); break;
		case 23: groupOp(msg, "/cell/dismissgroup/", 24, "comment"); break;
		case 10: groupOp(msg, "/cell/commentmember/", 3, "destusername", "comment"); break;
		case 25: groupOp(msg, "/cell/removemember/", 26, "destusername", "comment"); break;
		case 27: groupOp(msg, "/cell/grantadmin/", 28, "destusername"); break;
		case 29: groupOp(msg, "/cell/ungrantadmin/", 30, "destusername"); break;
		case 31: groupOp(msg, "/cell/setnamecard/", 32, "namecard"); break;
		case 33: groupOp(msg, "/cell/setgroupcomment/", 34, "comment"); break;
		case 48: groupOp(msg, "/cell/setgroupnickname/", 49, "nickname"); break;
		case 13:
			// The answer is ignored and nothing is sent back.
			http("/cell/feedback/", "username", b.getString("username"), "contact", b.getString("contact"),
					"comments", b.getString("comments"));
			break;
		case 58: {
			MessageCenterDAO dao = new MessageCenterDAO(app).open();
			// groupPosition 0 clears the received messages and any other value clears the sent
			// ones.
			if (b.getInt("groupPosition") == 0)
				dao.delRecvMessage(me);
			else
				dao.delSentMessage(me);
			break;
		}
		case 59:
		case 60:
		case 61: {
			// 59, 60 and 61 each store their count under their own config key.
			String key = msg.what == 59 ? "displayHoutaiCount"
					: msg.what == 60 ? "displayVerUpdateCount" : "displayCommentCount";
			new SysConfigDAO(app).open().setConfigValue(key, Integer.toString(b.getInt("count")));
			break;
		}
		case 62:
			http("/cell/usage/", "username", me, "open", Long.toString(b.getLong("open")),
					"close", Long.toString(b.getLong("close")));
			break;
		default:
			Log.i(TAG, "unhandled request " + msg.what);
		}
	}

	/** 2: server login; on OK the app state and t_login (autologin 1); reply 11 arg1 1/2/3. */
	private void login(String user, String pass) {
		// Offline or with no parsable answer, o stays null, which gives result 3. Result 1 is a
		// successful login and 2 means the server answered with another retcode.
		JSONObject o = isNetworkAvailable() ? json(http("/cell/login/", "username", user, "password", pass)) : null;
		Bundle data = new Bundle();
		data.putString("username", user);
		int result = 3;
		if (o != null && "OK".equals(o.optString("retcode"))) {
			result = 1;
			String alias = str(o, "alias"), mobile = str(o, "mobile"), email = str(o, "email");
			String userType = str(o, "userType");
			int expireTime = o.optInt("expireTime");
			app.setUsername(user);
			app.setPass(pass);
			app.setUserAlias(alias);
			app.setCurFUsername(user);
			app.setCurUserAlias(alias);
			app.setMobile(mobile);
			app.setEMail(email);
			app.setUserType(userType);
			app.setExpireTime(expireTime);
			app.setPaidChannel(str(o, "paidChannel"));
			app.setPaidProduct(str(o, "paidProduct"));
			app.setLogined(true);
			MyLoginDataDAO dao = new MyLoginDataDAO(app).open();
			// All stored entries are removed first, so t_login then holds only this user, saved
			// with autologin 1.
			dao.deleteAllEntry();
			dao.updateEntry(user, pass, alias, mobile, email, System.currentTimeMillis(), 1);
			dao.updateUserType(user, userType);
			dao.updateExpireTime(user, expireTime);
			dao.updatePaidChannel(user, app.getPaidChannel());
			dao.updatePaidProduct(user, app.getPaidProduct());
			data.putString("alias", alias);
		} else if (o != null) {
			result = 2;
		}
		// The login result goes to the map before messages are fetched, and messages are fetched
		// only after a success.
		replyMap(11, result, null, data);
		if (result == 1)
			fetchMessages();
	}

	/** 5: the stored login (t_login) becomes the app's user; reply 10 "OK" with it, or "NULL". */
	private void storedLogin() {
		MyLoginData d = new MyLoginDataDAO(app).open().getLoginInfo();
		if (d == null) {
			// An empty t_login is answered with "NULL" and leaves the app state untouched.
			replyMap(10, 0, "NULL", null);
			return;
		}
		app.setUsername(d.getUsername());
		app.setPass(d.getPass());
		app.setUserType(d.getUserType());
		// The stored expiry is narrowed to int to match the app state.
		app.setExpireTime((int) d.getExpireTime());
		app.setPaidChannel(d.getPaidChannel());
		app.setPaidProduct(d.getPaidProduct());
		Bundle data = new Bundle();
		data.putInt("autologin", d.getAutologin());
		data.putString("username", d.getUsername());
		data.putString("password", d.getPass());
		data.putString("alias", d.getAlias());
		data.putString("mobile", d.getMobile());
		data.putString("email", d.getEMail());
		replyMap(10, 0, "OK", data);
	}

	/**
	 * 15: server check-app; reply 9 with the answer or "FAILED"; the latest version goes to the app.
	 * The start's auto-login check (5) also asks, without a reply, so 版本更新 and the prompt know it.
	 */
	private void checkApp(boolean reply) {
		// If the package lookup fails the server is sent version 0.
		int version = 0;
		try {
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.i(TAG, "no version code");
		}
		String body = http("/cell/checkapp/", "username", app.getUsername(), "version", Integer.toString(version));
		JSONObject o = json(body);
		// A failure is reported only when a reply was asked for; the silent check just returns.
		if (o == null || !"OK".equals(o.optString("retcode"))) {
			if (reply)
				replyMap(9, 0, "FAILED", null);
			return;
		}
		// The latest version is stored before the reply, so the receiver can read it from the app.
		app.setlatestversion(o.optInt("latestversion"));
		app.setlatestversion_url(str(o, "latestversion_url"));
		if (reply)
			replyMap(9, 0, body, null);
	}

	/**
	 * 4 (arg1 0 previous, 1 next, 2 latest, 3/4/5 a day: replies 47 per point) and 65 (arg1 3/4/5:
	 * reply 66 with the day's JSON). Own positions come from t_myLocData; another user's are fetched
	 * from the server into t_grpmemberLocData and answered from there.
	 */
	private void locationQuery(Message msg) {
		String who = (String) msg.obj;
		String me = app.getUsername();
		// The query counts as the user's own when no name is given, nobody is logged in, or the
		// name is the user's own.
		boolean own = who == null || me == null || who.equals(me);
		int mode = msg.arg1;
		long start = msg.getData().getLong("starttime");
		// Modes 3, 4 and 5 select today, yesterday and the "byday" range; every other mode leaves
		// range null.
		String range = mode == 3 ? "today" : mode == 4 ? "yday" : mode == 5 ? "byday" : null;
		LocationDataDAO dao = new LocationDataDAO(app).open();
		// For another user this is the server's retcode, or null when offline or without an
		// answer; own queries never go to the server.
		String retcode = own ? "OK" : fetchLocations(dao, me, who, mode, start);
		// the DAO reads the own table when its first name is null, else the second name's rows
		String curUser = own ? null : me, memberName = own ? null : who;

		if (msg.what == 65) {
			// A 65 request with a mode outside 3 to 5 is answered as NODATA.
			String locations = range == null ? null : dao.getMultiLocation(curUser, memberName, range);
			Bundle data = new Bundle();
			data.putString("retCode", locations != null ? "OK" : "NODATA");
			data.putString("locationData", locations);
			if (locations == null)
				data.putString("errorMessage", "NOAUTH".equals(retcode) ? "无权限查看该用户的轨迹！" : "无位置数据！");
			reply(gdMapQueryHandler, 66, 0, who, data);
			return;
		}

		List<MyLocationData> points = new ArrayList<>();
		// Mode 0 takes the stored point before starttime and mode 1 the one after it.
		if (mode == 0 || mode == 1) {
			MyLocationData p = mode == 0 ? dao.getPrevious(curUser, memberName, start) : dao.getNext(curUser, memberName, start);
			if (p != null)
				points.add(p);
		} else if (range == null) {
			MyLocationData p = dao.getLatestLoc(curUser, memberName, null);
			if (p != null)
				points.add(p);
		} else {
			// The day's JSON holds a "locdatas" array of entries whose "fields" object carries one
			// point.
			JSONObject o = json(dao.getMultiLocation(curUser, memberName, range));
			JSONArray list = o == null ? null : o.optJSONArray("locdatas");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject f = list.optJSONObject(i).optJSONObject("fields");
				points.add(new MyLocationData(str(f, "username"), f.optInt("latitude"), f.optInt("longitude"),
						str(f, "source"), f.optLong("startTime"), f.optLong("endTime"), 0,
						str(f, "timezone"), str(f, "detector")));
			}
			// a member's rows are stored as they are fetched: the map takes the last point as the latest
			Collections.sort(points, (x, y) -> Long.compare(x.getStartTime(), y.getStartTime()));
		}

		// Replies go to the Baidu map's handler when that map is selected, otherwise to the other
		// map's handler.
		Handler h = "baidu".equals(app.getCurMapSel()) ? bdMapQueryHandler : gdMapQueryHandler;
		if (points.isEmpty()) {
			Bundle data = new Bundle();
			data.putString("username", who);
			// No answer gives "FAILED", a server NOAUTH is passed on, and anything else, own
			// queries included, gives "NODATA".
			reply(h, 47, 0, retcode == null ? "FAILED" : "NOAUTH".equals(retcode) ? "NOAUTH" : "NODATA", data);
			// A latest-position query also shows a notice on the map screen explaining that no
			// position is known.
			if (mode == 2) {
				Bundle note = new Bundle();
				note.putString("title", "无位置数据");
				note.putString("message", (who == null ? "" : who) + " 暂无位置数据，请确保该用户的手机开启了定位服务。");
				replyMap(21, 0, null, note);
			}
			return;
		}
		for (MyLocationData p : points) {
			Bundle data = new Bundle();
			// Falls back to the point's own username when the request named nobody.
			data.putString("username", who != null ? who : p.getUsername());
			data.putInt("latitude", p.getLatitude());
			data.putInt("longitude", p.getLongitude());
			data.putString("source", p.getSource());
			data.putLong("startTime", p.getStartTime());
			data.putLong("endTime", p.getEndTime());
			data.putInt("sync", p.getSync());
			// Points without a time zone get the device's default zone, and points without a
			// detector get "google".
			data.putString("timezone", p.getTimeZone() != null ? p.getTimeZone() : java.util.TimeZone.getDefault().getID());
			data.putString("detector", p.getDetector() != null ? p.getDetector() : "google");
			reply(h, 47, 0, "OK", data);
		}
	}

	/** /cell/getloc/ for another user, stored into t_grpmemberLocData; the retcode, or null offline. */
	private String fetchLocations(LocationDataDAO dao, String me, String who, int mode, long start) {
		if (!isNetworkAvailable())
			return null;
		// Modes 0, 1 and 2 map to previous, next and latest; every mode from 3 up asks for a whole
		// day.
		String type = mode == 0 ? "previous" : mode == 1 ? "next" : mode == 2 ? "latest" : "day";
		String day = null;
		if (mode >= 3) {
			Calendar cal = Calendar.getInstance();
			// The day is 3 minus the mode days from today: mode 3 gives today, 4 yesterday, 5 two
			// days ago.
			cal.add(Calendar.DAY_OF_MONTH, 3 - mode);
			day = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		}
		JSONObject o = json(http("/cell/getloc/", "username", me, "destusername", who, "type", type,
				"starttime", mode < 2 ? Long.toString(start) : null, "day", day));
		if (o == null)
			return null;
		JSONArray list = o.optJSONArray("locdatas");
		// Rows are stored only when the retcode is OK; other answers just pass their retcode back.
		for (int i = 0; "OK".equals(o.optString("retcode")) && list != null && i < list.length(); i++) {
			JSONObject f = list.optJSONObject(i).optJSONObject("fields");
			dao.addtoGrpMemLoc(new MyLocationData(who, f.optInt("latitude"), f.optInt("longitude"), str(f, "source"),
					f.optLong("startTime"), f.optLong("endTime"), 0, str(f, "timezone"), str(f, "detector")));
		}
		// An answer without a retcode returns "", which locationQuery treats like NODATA.
		return o.optString("retcode");
	}

	/**
	 * 7/100: the group list from the server (kept in t_group/t_groupMember), or from those tables
	 * offline; replies 16 (clear), 12 per group and 13 per member to the requester.
	 */
	private void groupList(Object tag, String user) {
		GroupDAO groupDAO = new GroupDAO(app).open();
		GroupMemberDAO memberDAO = new GroupMemberDAO(app).open();
		List<Bundle> groups = new ArrayList<>(), members = new ArrayList<>();
		// If the network is down or the server fails, the lists are built from the local tables
		// instead.
		JSONObject o = isNetworkAvailable() ? json(http("/cell/grouplist/", "username", user)) : null;
		if (o != null && "OK".equals(o.optString("retcode"))) {
			LocationDataDAO tables = new LocationDataDAO(app);
			// Both tables are emptied before refilling, so groups and members the server no longer
			// lists disappear.
			tables.deleteAllData("t_group");
			tables.deleteAllData("t_groupMember");
			JSONArray ga = o.optJSONArray("groups");
			for (int i = 0; ga != null && i < ga.length(); i++) {
				JSONObject g = ga.optJSONObject(i);
				int id = g.optInt("groupID");
				groups.add(groupBundle(id, g.optInt("type"), g.optInt("auth"), g.optInt("visible"), str(g, "nickname"),
						g.optLong("createTime"), g.optLong("validUntil"), g.optLong("lastActive"),
						str(g, "myComment"), str(g, "myNameCard")));
				groupDAO.addGroup(id, g.optInt("auth"), g.optInt("visible"), 0L, g.optInt("type"),
						str(g, "nickname"), g.optLong("createTime"), g.optLong("validUntil"), g.optLong("lastActive"));
				groupDAO.updateGroupComments(id, str(g, "myComment"), str(g, "myNameCard"));
				JSONArray ma = g.optJSONArray("members");
				for (int j = 0; ma != null && j < ma.length(); j++) {
					JSONObject m = ma.optJSONObject(j);
					String name = str(m, "username");
					members.add(memberBundle(id, name, str(m, "useralias"), m.optInt("auth"), m.optInt("visible"),
							m.optLong("joinTime"), m.optLong("lastActive"), str(m, "timezone"), str(m, "nameCard"),
							str(m, "myComment"), str(m, "groupMyComment"), str(m, "phone")));
					memberDAO.addGroupMember(id, name, m.optInt("visible"), str(m, "useralias"), str(m, "nameCard"),
							m.optInt("auth"), str(m, "phone"), m.optLong("joinTime"), m.optLong("lastActive"),
							str(m, "timezone"));
					memberDAO.updateComments(id, name, str(m, "myComment"));
				}
			}
		} else {
			// Columns are read by position; offline rows are always sent as visible, and their
			// member timezone and group comment are null.
			Cursor c = groupDAO.getGroup();
			while (c.moveToNext())
				groups.add(groupBundle(c.getInt(0), c.getInt(3), c.getInt(1), 1, c.getString(2), c.getLong(6),
						c.getLong(7), c.getLong(8), c.getString(4), c.getString(5)));
			c.close();
			c = memberDAO.getGroupMember();
			while (c.moveToNext())
				members.add(memberBundle(c.getInt(0), c.getString(1), c.getString(2), c.getInt(5), 1, c.getLong(8),
						c.getLong(7), null, c.getString(4), c.getString(3), null, c.getString(6)));
			c.close();
		}

		Handler h = target(tag);
		// 16 goes first so the screen clears its list before the 12 group rows and the 13 member
		// rows arrive.
		reply(h, 16, 0, "OK", null);
		for (Bundle g : groups)
			reply(h, 12, 0, "OK", g);
		for (Bundle m : members)
			reply(h, 13, 0, "OK", m);
	}

	private static Bundle groupBundle(int groupID, int type, int auth, int visible, String nickname, long createTime,
			long validUntil, long lastActive, String myComment, String myNameCard) {
		Bundle b = new Bundle();
		b.putInt("groupID", groupID);
		b.putInt("type", type);
		b.putInt("auth", auth);
		b.putInt("visible", visible);
		b.putString("nickname", nickname);
		b.putLong("createTime", createTime);
		b.putLong("validUntil", validUntil);
		b.putLong("lastActive", lastActive);
		b.putString("myComment", myComment);
		b.putString("myNameCard", myNameCard);
		return b;
	}

	private static Bundle memberBundle(int groupID, String username, String useralias, int auth, int visible,
			long joinTime, long lastActive, String timezone, String nameCard, String myComment, String groupMyComment,
			String phone) {
		Bundle b = new Bundle();
		b.putInt("groupID", groupID);
		b.putString("username", username);
		b.putString("useralias", useralias);
		b.putInt("auth", auth);
		b.putInt("visible", visible);
		b.putLong("joinTime", joinTime);
		b.putLong("lastActive", lastActive);
		b.putString("timezone", timezone);
		b.putString("nameCard", nameCard);
		b.putString("myComment", myComment);
		b.putString("groupMyComment", groupMyComment);
		b.putString("phone", phone);
		return b;
	}

	/**
	 * A group operation: posts username, groupID and the named Bundle fields; replies the request's
	 * Bundle plus "return" (the server's code, "FAILED" without an answer) and "username"; on
	 * success keeps t_group/t_groupMember in step.
	 */
	private void groupOp(Message msg, String path, int replyWhat, String... keys) {
		Bundle b = msg.getData();
		String me = app.getUsername();
		int groupID = b.getInt("groupID");
		// Four slots hold username and groupID, plus two for each field;
		// ("destusername","comment") gives eight.
		String[] kv = new String[4 + keys.length * 2];
		kv[0] = "username";
		kv[1] = me;
		kv[2] = "groupID";
		kv[3] = Integer.toString(groupID);
		for (int i = 0; i < keys.length; i++) {
			kv[4 + i * 2] = keys[i];
			// A field missing from the Bundle becomes null, and http then leaves it out of the
			// post.
			kv[5 + i * 2] = b.getString(keys[i]);
		}
		JSONObject o = json(http(path, kv));
		// A "return" field takes priority over retcode; no parsable answer gives "FAILED".
		String rtn = o == null ? "FAILED" : o.has("return") ? o.optString("return") : o.optString("retcode");
		// The local tables change only on OK or SUCCESS; an invitation (19) changes nothing
		// locally.
		if (rtn.equals("OK") || rtn.equals("SUCCESS")) {
			GroupDAO groupDAO = new GroupDAO(app).open();
			GroupMemberDAO memberDAO = new GroupMemberDAO(app).open();
			String dest = b.getString("destusername");
			switch (msg.what) {
			case 21:
			case 23:
				groupDAO.delGroup(groupID);
				memberDAO.delGroup(groupID);
				break;
			case 10: memberDAO.setMyComment(groupID, dest, b.getString("comment")); break;
			case 25: memberDAO.delUser(groupID, dest); break;
			case 27: memberDAO.setUserAdmin(groupID, dest); break;
			case 29: memberDAO.unsetUserAdmin(groupID, dest); break;
			case 31: groupDAO.setNamecard(groupID, b.getString("namecard")); break;
			case 33: groupDAO.setMyComment(groupID, b.getString("comment")); break;
			case 48: groupDAO.setNickname(groupID, b.getString("nickname")); break;
			}
		}
		// The reply repeats the request's fields, so the screen knows which group and member the
		// answer is for.
		Bundle data = new Bundle(b);
		data.putString("return", rtn);
		data.putString("username", me);
		reply(target(msg.obj), replyWhat, 0, rtn, data);
	}

	/**
	 * The user's messages (GET /ajax/getwebmc/) into t_messageCenter; reply 20 to BaseActivity for each
	 * newly arrived invitation, then 19 with the count of unread messages.
	 */
	private void fetchMessages() {
		String me = app.getUsername();
		// Nothing is fetched for no user, the anonymous user, or when offline.
		if (me == null || me.equals("anonymous") || !isNetworkAvailable())
			return;
		JSONObject o;
		try {
			String body = http("/ajax/getwebmc/?user=" + URLEncoder.encode(me, "UTF-8"));
			o = json(body);
			// A body that is not JSON is tried again after URL-decoding.
			if (o == null && body != null)
				o = json(URLDecoder.decode(body, "utf-8"));
		} catch (Exception e) {
			return;
		}
		if (o == null || !"OK".equals(o.optString("retcode")))
			return;
		MessageCenterDAO dao = new MessageCenterDAO(app).open();
		for (String key : new String[] { "sent", "received" }) {
			JSONArray list = o.optJSONArray(key);
			if (list == null) {
				// A list sent as a string holding a JSON array is wrapped as {"l": ...} so it can
				// be parsed as an array.
				JSONObject wrap = json("{\"l\":" + o.optString(key) + "}");
				list = wrap == null ? null : wrap.optJSONArray("l");
			}
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject m = list.optJSONObject(i);
				JSONObject f = m.optJSONObject("fields");
				// fields may likewise be a JSON string instead of an object; entries that parse
				// neither way are skipped.
				if (f == null)
					f = json(m.optString("fields"));
				if (f == null)
					continue;
				// A rise in the unread count after addMessage marks the message as newly stored,
				// so already known invitations do not notify again.
				int before = dao.getNewMsgCount();
				String initUser = str(f, "initUser"), initAlias = str(f, "initAlias"), action = str(f, "actionCode");
				String groupAlias = str(f, "groupAlias"), responseCode = str(f, "responseCode");
				int groupID = f.optInt("groupID");
				dao.addMessage(m.optInt("pk"), initUser, initAlias, action, str(f, "destUser"), str(f, "destAlias"),
						str(f, "requestComment"), groupID, groupAlias, f.optLong("createTime"), responseCode,
						f.optLong("responseTime"), str(f, "responseComment"));
				// Only an invitation from another user that has no response yet produces the
				// notice.
				if (dao.getNewMsgCount() > before && "inviteuser".equals(action) && !me.equals(initUser)
						&& (responseCode == null || responseCode.equals(""))) {
					Bundle data = new Bundle();
					data.putString("content", initAlias + "(" + initUser + ")" + "邀请您加入群: " + groupAlias
							+ "(群号：" + groupID + ")，请在右菜单中查看！");
					reply(baseActivityHandler, 20, 0, null, data);
				}
			}
		}
		// The final unread count is sent both as the message's object text and in the Bundle.
		int count = dao.getNewMsgCount();
		Bundle data = new Bundle();
		data.putInt("newmsg_count", count);
		reply(baseActivityHandler, 19, 0, Integer.toString(count), data);
	}
}
