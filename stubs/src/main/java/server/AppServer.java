// Stand-in for the app's own server (the data center at "http://" + LocApplication.getDCWebaddr()):
// a small working replacement, written from the app's calls. Plain Java on com.sun.net.httpserver,
// bound to 127.0.0.1, state in memory: users, sessions, groups, positions, steps, messages; it also
// serves the WeChat share's picture for the hosts the app names, reached through the JVM's HTTP proxy setting.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AppServer {
	private static final String TAG = "AppServer";
	static final String APK_PATH = "/download/zainaerne.apk";
	/** The WeChat share's picture (a placeholder: weixinshare.png beside this class). */
	static final String SHARE_PICTURE = "/weixinshare.png";
	private static final long DAY_MS = 24L * 3600 * 1000;
	private static final long CODE_MS = 10 * 60 * 1000;

	static class User {
		String username, password, alias, mobile = "", email = "", userType = "Common";
		String paidChannel = "", paidProduct = "", devicetype = "", devicetoken = "", timezone = "";
		long expireTime, lastActive;
	}

	static class Member {
		String username, nameCard = "", groupComment = "";
		int auth, visible = 1;
		long joinTime;
		final Map<String, String> comments = new HashMap<>();
	}

	static class Group {
		int id;
		String nickname;
		long createTime;
		final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
	}

	private final HttpServer http;
	private int latestVersion = 1;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<Integer, Group> groups = new LinkedHashMap<>();
	private final Map<String, TreeMap<Long, JSONObject>> locs = new HashMap<>();
	private final Map<String, TreeMap<String, JSONObject>> steps = new HashMap<>();
	private final Map<Integer, JSONObject> msgs = new LinkedHashMap<>();
	/** Per user, the response (code, comment, time) of each message as getwebmc last handed it to them. */
	private final Map<String, Map<Integer, String>> handed = new HashMap<>();
	private final List<JSONObject> feedbacks = new ArrayList<>();
	private final List<JSONObject> usages = new ArrayList<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Long> codeTimes = new HashMap<>();
	private final Set<String> purchaseTokens = new HashSet<>();
	/** The purchase tokens the store confirms as paid: the store answers unpaid, so only test code puts one in. */
	private final Set<String> storeConfirmedTokens = new HashSet<>();
	private int nextGroupID = 1001, nextMsgID = 1;
	private final SecureRandom rnd = new SecureRandom();

	private AppServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static AppServer start(int port) {
		try {
			return new AppServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The latest version code check-app announces. */
	public synchronized void setLatestVersion(int v) {
		latestVersion = v;
	}

	/** The code last issued to the user and not yet used, or null. */
	public synchronized String code(String username) {
		return codes.get(username);
	}

	/** A JSON snapshot of the stored user, or null. */
	public synchronized Map<String, Object> user(String username) {
		User u = users.get(username);
		return u == null ? null : obj("username", u.username, "password", u.password, "alias", u.alias,
				"mobile", u.mobile, "email", u.email, "userType", u.userType, "expireTime", u.expireTime,
				"paidChannel", u.paidChannel, "paidProduct", u.paidProduct, "devicetype", u.devicetype,
				"devicetoken", u.devicetoken);
	}

	/** Copies of the stored feedback and usage reports (username, contact, comments / open, close). */
	public synchronized List<JSONObject> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	public synchronized List<JSONObject> usages() {
		return new ArrayList<>(usages);
	}

	public static void main(String[] args) {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println(TAG + " listening on http://127.0.0.1:" + s.port() + "/");
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(APK_PATH)) {
				byte[] apk = new byte[4096];
				byte[] head = "PK\u0003\u0004zainaerne stand-in apk".getBytes("UTF-8");
				System.arraycopy(head, 0, apk, 0, head.length);
				send(ex, 200, "application/vnd.android.package-archive", apk);
				return;
			}
			if (path.equals(SHARE_PICTURE)) { // whatever host the share asked for (the JVM's http.proxyHost points here)
				try (InputStream in = AppServer.class.getResourceAsStream("weixinshare.png")) {
					send(ex, 200, "image/png", readAll(in));
				}
				return;
			}
			Map<String, String> p;
			try {
				p = form(ex);
			} catch (IllegalArgumentException e) {
				send(ex, 400, "text/plain", "bad form".getBytes("UTF-8"));
				return;
			}
			String body;
			synchronized (this) {
				body = answer(path, p, ex);
			}
			if (body == null) send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			else send(ex, 200, "application/json; charset=utf-8", body.getBytes("UTF-8"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	/** The query string's fields, then the URL-encoded UTF-8 body's. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(java.net.URLDecoder.decode(k, "UTF-8"), java.net.URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static String s(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	private static long l(Map<String, String> p, String k, long def) {
		try {
			return Long.parseLong(s(p, k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static String ret(String code) {
		return obj("retcode", code).toJSONString();
	}

	private static String rtn(String code) {
		return obj("return", code).toJSONString();
	}

	// ---- endpoints ----

	private String answer(String path, Map<String, String> p, HttpExchange ex) {
		String me = s(p, "username");
		long now = System.currentTimeMillis();
		switch (path) {
		case "/cell/signup/": {
			if (me.isEmpty() || s(p, "password").isEmpty()) return ret("FAILED");
			if (users.containsKey(me) || me.equals("anonymous")) return ret("EXIST");
			User u = new User();
			u.username = me;
			u.password = s(p, "password");
			u.alias = s(p, "alias").isEmpty() ? me : s(p, "alias");
			u.lastActive = now;
			users.put(me, u);
			return ret("OK");
		}
		case "/cell/login/": {
			User u = users.get(me);
			if (u == null) return ret("NOUSER");
			if (!u.password.equals(s(p, "password"))) return ret("WRONGPASS");
			String token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
			sessions.put(token, me);
			u.lastActive = now;
			ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + token + "; Path=/");
			return obj("retcode", "OK", "alias", u.alias, "mobile", u.mobile, "email", u.email,
					"userType", u.userType, "expireTime", u.expireTime, "paidChannel", u.paidChannel,
					"paidProduct", u.paidProduct).toJSONString();
		}
		case "/cell/checkapp/": {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) host = "127.0.0.1:" + port();
			return obj("retcode", "OK", "disableAPP", "0", "webdc", host, "latestversion", latestVersion,
					"latestversion_url", "http://" + host + APK_PATH).toJSONString();
		}
		case "/cell/devicetoken/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			u.devicetype = s(p, "devicetype");
			u.devicetoken = s(p, "devicetoken");
			return ret("OK");
		}
		case "/cell/issuevc/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			String vc = String.format("%06d", rnd.nextInt(1000000));
			codes.put(me, vc);
			codeTimes.put(me, now);
			System.out.println(TAG + " SMS to " + me + " (mobile " + u.mobile + "): 验证码 " + vc); // stands for the text to the account's phone
			return obj("retcode", "OK", "alias", u.alias, "mobile", u.mobile, "email", u.email).toJSONString();
		}
		case "/cell/changepassbyvc/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			String vc = codes.get(me);
			Long t = codeTimes.get(me);
			if (vc == null || !vc.equals(s(p, "vc")) || now - t > CODE_MS) return ret("CODE_NOTEXIST");
			if (!isCipher(s(p, "password"))) return ret("PASSdecrypt_ERROR");
			codes.remove(me);
			codeTimes.remove(me);
			u.password = s(p, "password");
			return ret("OK");
		}
		case "/cell/changepass/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			if (!u.password.equals(s(p, "passwordold"))) return ret("WRONGPASS");
			if (!isCipher(s(p, "passwordnew"))) return ret("PASSdecrypt_ERROR");
			u.password = s(p, "passwordnew");
			return ret("OK");
		}
		case "/cell/changeprofile/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			String v = s(p, "value");
			switch (s(p, "type")) {
			case "alias":
				if (v.isEmpty()) return ret("FAILED");
				u.alias = v;
				break;
			case "mobile":
				u.mobile = v;
				break;
			case "email":
				u.email = v;
				break;
			default:
				return ret("FAILED");
			}
			return ret("OK");
		}
		case "/cell/daccount/": {
			User u = users.get(me);
			if (u == null) return ret("NOTEXIST");
			if (!u.password.equals(s(p, "pass"))) return ret("WRONGPASS");
			forget(me);
			return ret("OK");
		}
		case "/cell/verifypurchase/": {
			User u = users.get(me);
			String token = s(p, "purchaseToken");
			if (u == null || token.isEmpty() || s(p, "productId").isEmpty()) return ret("FAILED");
			if (!storeConfirmedTokens.contains(token)) return ret("NOTVERIFIED");
			if (purchaseTokens.add(token)) {
				long nowS = now / 1000;
				u.expireTime = Math.max(nowS, u.expireTime) + 31L * 24 * 3600;
				u.userType = "VIP";
				u.paidChannel = "googleplay";
				u.paidProduct = s(p, "productId");
			}
			return obj("retcode", "OK", "userType", u.userType, "expireTime", u.expireTime).toJSONString();
		}
		case "/cell/feedback/":
			feedbacks.add(obj("username", me, "contact", s(p, "contact"), "comments", s(p, "comments"), "time", now));
			return ret("OK");
		case "/cell/usage/":
			usages.add(obj("username", me, "open", l(p, "open", 0), "close", l(p, "close", 0)));
			return ret("OK");
		case "/cell/uploadloc/":
			return uploadLoc(me, s(p, "locdatas"));
		case "/cell/getloc/":
			return getLoc(me, s(p, "destusername"), p);
		case "/cell/uploadstep/": {
			User u = users.get(me);
			String day = s(p, "thedate");
			if (u == null) return ret("NOTEXIST");
			if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) return ret("FAILED");
			long ts = l(p, "timestamp", now / 1000);
			steps.computeIfAbsent(me, k -> new TreeMap<>()).put(day, obj("username", me,
					"step", (int) l(p, "step", 0), "thedate", day, "timestamp", ts, "phonemaker", s(p, "phonemaker")));
			u.lastActive = Math.max(u.lastActive, ts * 1000);
			return ret("OK");
		}
		case "/ajax/getlasteststep/":
		case "/ajax/getdaystep/": {
			String cur = s(p, "curUsername");
			if (!shares(me, cur)) return obj("result", "NOAUTH").toJSONString();
			TreeMap<String, JSONObject> list = steps.get(cur);
			JSONObject f = list == null || list.isEmpty() ? null
					: path.equals("/ajax/getdaystep/") ? list.get(s(p, "day")) : list.lastEntry().getValue();
			if (f == null) return obj("result", "NODATA").toJSONString();
			return obj("result", "OK", "username", cur, "thedate", f.get("thedate"), "step", f.get("step"),
					"timestamp", f.get("timestamp")).toJSONString();
		}
		case "/ajax/getuserallsteps/": {
			String cur = s(p, "curUsername");
			if (!shares(me, cur)) return ret("NOAUTH");
			JSONArray arr = new JSONArray();
			TreeMap<String, JSONObject> list = steps.get(cur);
			if (list != null) for (JSONObject f : list.descendingMap().values()) arr.add(obj("fields", f));
			return obj("retcode", "OK", "steps", arr).toJSONString();
		}
		case "/ajax/getwebmc/":
			return getWebMC(p, ex);
		case "/ajax/sendmsgresp/":
			return sendMsgResp(me, p);
		case "/cell/grouplist/":
			return groupList(me);
		default:
			return path.startsWith("/cell/") ? groupOp(path, me, p, now) : null;
		}
	}

	private static boolean isCipher(String pass) {
		try {
			return !pass.isEmpty() && Base64.getDecoder().decode(pass).length % 16 == 0;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Forgets a user: sessions, groups (passing on ownership), positions, steps, messages, codes. */
	private void forget(String name) {
		users.remove(name);
		sessions.values().removeIf(name::equals);
		for (Group g : new ArrayList<>(groups.values())) if (g.members.containsKey(name)) leave(g, name);
		locs.remove(name);
		steps.remove(name);
		msgs.values().removeIf(m -> name.equals(m.getString("initUser")) || name.equals(m.getString("destUser")));
		handed.remove(name);
		codes.remove(name);
		codeTimes.remove(name);
	}

	private void leave(Group g, String name) {
		Member gone = g.members.remove(name);
		for (Member m : g.members.values()) m.comments.remove(name);
		if (g.members.isEmpty()) {
			groups.remove(g.id);
		} else if (gone != null && gone.auth == 2) {
			Member next = null;
			for (Member m : g.members.values()) if (next == null || m.auth > next.auth) next = m;
			next.auth = 2;
		}
	}

	/** True when asker is dest, or both are members of one group. */
	private boolean shares(String asker, String dest) {
		if (asker.isEmpty() || dest.isEmpty()) return false;
		if (asker.equals(dest)) return true;
		for (Group g : groups.values())
			if (g.members.containsKey(asker) && g.members.containsKey(dest)) return true;
		return false;
	}

	private String alias(String name) {
		User u = users.get(name);
		return u == null ? name : u.alias;
	}

	private Member join(Group g, String name, int auth) {
		Member m = g.members.get(name);
		if (m != null) return m;
		m = new Member();
		m.username = name;
		m.auth = auth;
		m.joinTime = System.currentTimeMillis();
		g.members.put(name, m);
		return m;
	}

	private void message(String action, String init, String dest, String comment, Group g) {
		int pk = nextMsgID++;
		msgs.put(pk, obj("initUser", init, "initAlias", alias(init), "actionCode", action, "destUser", dest,
				"destAlias", alias(dest), "requestComment", comment, "groupID", g.id, "groupAlias", g.nickname,
				"createTime", System.currentTimeMillis(), "responseCode", "", "responseTime", 0L,
				"responseComment", ""));
	}

	private void messageAdmins(String action, String init, String comment, Group g) {
		for (Member m : g.members.values())
			if (m.auth >= 1 && !m.username.equals(init)) message(action, init, m.username, comment, g);
	}

	// ---- positions ----

	private String uploadLoc(String me, String locdatas) {
		User u = users.get(me);
		if (u == null) return ret("NOTEXIST");
		JSONArray arr;
		try {
			arr = JSON.parseArray(locdatas);
		} catch (RuntimeException e) {
			return ret("FAILED");
		}
		if (arr == null) return ret("FAILED");
		TreeMap<Long, JSONObject> mine = locs.computeIfAbsent(me, k -> new TreeMap<>());
		for (int i = 0; i < arr.size(); i++) {
			JSONObject d = arr.getJSONObject(i);
			if (d == null || d.getLong("startTime") == null) return ret("FAILED");
			long start = d.getLongValue("startTime"), end = Math.max(start, d.getLongValue("endTime"));
			String tz = d.getString("timezone") == null ? "" : d.getString("timezone");
			mine.put(start, obj("username", me, "latitude", d.getIntValue("latitude"),
					"longitude", d.getIntValue("longitude"), "source", str(d, "source"), "startTime", start,
					"endTime", end, "sync", 1, "timezone", tz, "detector", str(d, "detector")));
			if (end >= u.lastActive) {
				u.lastActive = end;
				u.timezone = tz;
			}
		}
		return ret("OK");
	}

	private static String str(JSONObject d, String k) {
		String v = d.getString(k);
		return v == null ? "" : v;
	}

	private String getLoc(String me, String dest, Map<String, String> p) {
		if (!shares(me, dest)) return ret("NOAUTH");
		TreeMap<Long, JSONObject> all = locs.get(dest);
		List<JSONObject> found = new ArrayList<>();
		if (all != null && !all.isEmpty()) {
			long t = l(p, "starttime", 0);
			Map.Entry<Long, JSONObject> e = null;
			switch (s(p, "type")) {
			case "latest":
				e = all.lastEntry();
				break;
			case "previous":
				e = all.lowerEntry(t);
				break;
			case "next":
				e = all.higherEntry(t);
				break;
			case "day":
				try {
					long from = new SimpleDateFormat("yyyy-MM-dd").parse(s(p, "day")).getTime();
					found.addAll(all.subMap(from, true, from + DAY_MS, false).values());
				} catch (ParseException ignored) {
					return ret("FAILED");
				}
				break;
			default:
				return ret("FAILED");
			}
			if (e != null) found.add(e.getValue());
		}
		if (found.isEmpty()) return ret("NODATA");
		JSONArray arr = new JSONArray();
		for (JSONObject f : found) arr.add(obj("fields", f));
		return obj("retcode", "OK", "locdatas", arr).toJSONString();
	}

	// ---- messages ----

	private String getWebMC(Map<String, String> p, HttpExchange ex) {
		String sid = null, cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("sessionid")) sid = kv[1];
			}
		String me = sid == null ? null : sessions.get(sid);
		if (me == null || !me.equals(s(p, "user"))) return ret("NOLOGIN");
		// only what this user was not handed yet: a new message, or a response the other side changed
		JSONArray sent = new JSONArray(), received = new JSONArray();
		Map<Integer, String> mine = handed.computeIfAbsent(me, k -> new HashMap<>());
		for (Map.Entry<Integer, JSONObject> e : msgs.entrySet()) {
			boolean isSent = me.equals(e.getValue().getString("initUser"));
			if (!isSent && !me.equals(e.getValue().getString("destUser"))) continue;
			String response = response(e.getValue());
			if (response.equals(mine.put(e.getKey(), response))) continue;
			(isSent ? sent : received).add(obj("pk", e.getKey(), "fields", e.getValue()));
		}
		// The app URL-decodes this answer: '%' and '+' (only ever inside strings) go as JSON escapes.
		return obj("retcode", "OK", "sent", sent, "received", received).toJSONString()
				.replace("%", "\\u0025").replace("+", "\\u002b");
	}

	private String sendMsgResp(String me, Map<String, String> p) {
		int id = (int) l(p, "webID", -1);
		JSONObject m = msgs.get(id);
		if (m == null) return ret("NOTEXIST");
		if (!me.equals(m.getString("destUser"))) return ret("NOAUTH");
		String code = s(p, "responseCode");
		if (code.equals("OK") && !"OK".equals(m.getString("responseCode"))) {
			String action = m.getString("actionCode");
			if (action.equals("inviteuser") || action.equals("joingroup")) {
				Group g = groups.get(m.getIntValue("groupID"));
				String who = m.getString(action.equals("inviteuser") ? "destUser" : "initUser");
				if (g == null || !users.containsKey(who)) return ret("NOGROUP");
				join(g, who, 0);
			}
		}
		m.put("responseCode", code);
		m.put("responseTime", l(p, "responseTime", System.currentTimeMillis()));
		handed.computeIfAbsent(me, k -> new HashMap<>()).put(id, response(m)); // not handed back their own answer
		return ret("OK");
	}

	private static String response(JSONObject m) {
		return m.getString("responseCode") + "|" + m.getString("responseComment") + "|" + m.getLongValue("responseTime");
	}

	// ---- groups ----

	private String groupList(String me) {
		if (!users.containsKey(me)) return ret("NOTEXIST");
		JSONArray arr = new JSONArray();
		for (Group g : groups.values()) {
			Member mine = g.members.get(me);
			if (mine == null) continue;
			JSONArray members = new JSONArray();
			long lastActive = g.createTime;
			for (Member m : g.members.values()) {
				User u = users.get(m.username);
				long la = u == null ? m.joinTime : Math.max(u.lastActive, m.joinTime);
				lastActive = Math.max(lastActive, la);
				String c = mine.comments.get(m.username);
				members.add(obj("username", m.username, "useralias", alias(m.username), "auth", m.auth,
						"visible", m.visible, "joinTime", m.joinTime, "lastActive", la,
						"timezone", u == null ? "" : u.timezone, "nameCard", m.nameCard, "myComment", c == null ? "" : c,
						"groupMyComment", m.groupComment, "phone", u == null ? "" : u.mobile));
			}
			arr.add(obj("groupID", g.id, "type", 0, "auth", mine.auth, "visible", mine.visible,
					"nickname", g.nickname, "createTime", g.createTime, "validUntil", 0L, "lastActive", lastActive,
					"myComment", mine.groupComment, "myNameCard", mine.nameCard, "members", members));
		}
		return obj("retcode", "OK", "groups", arr).toJSONString();
	}

	private String groupOp(String path, String me, Map<String, String> p, long now) {
		if (path.equals("/cell/creategroup/")) {
			if (!users.containsKey(me)) return ret("NOTEXIST");
			Group g = new Group();
			g.id = nextGroupID++;
			g.nickname = s(p, "nickname").isEmpty() ? "温馨小家" : s(p, "nickname");
			g.createTime = now;
			groups.put(g.id, g);
			join(g, me, 2);
			return obj("retcode", "OK", "groupID", g.id).toJSONString();
		}
		Group g = groups.get((int) l(p, "groupID", -1));
		Member mine = g == null ? null : g.members.get(me);
		String dest = s(p, "destusername"), comment = s(p, "comment");
		Member other = g == null ? null : g.members.get(dest);
		switch (path) {
		case "/cell/joingroup/":
			if (g == null || !users.containsKey(me)) return ret("NOGROUP");
			if (mine != null) return ret("ALREADYIN");
			messageAdmins("joingroup", me, comment, g);
			return ret("OK");
		case "/cell/inviteuser/": {
			if (mine == null) return rtn("NOAUTH");
			String invitee = s(p, "invitee");
			List<String> match = new ArrayList<>();
			if (users.containsKey(invitee)) match.add(invitee);
			else if (!invitee.isEmpty())
				for (User u : users.values())
					if (invitee.equals(u.mobile) || invitee.equals(u.email)) match.add(u.username);
			if (match.isEmpty()) return rtn("NOUSER");
			if (match.size() > 1) return rtn("MULTI_USER");
			if (g.members.containsKey(match.get(0))) return rtn("ALREADYIN");
			message("inviteuser", me, match.get(0), comment, g);
			return rtn("SUCCESS");
		}
		case "/cell/quitgroup/":
			if (mine == null) return rtn("NOGROUP");
			leave(g, me);
			if (groups.containsKey(g.id)) messageAdmins("quitgroup", me, comment, g);
			return rtn("SUCCESS");
		case "/cell/dismissgroup/":
			if (mine == null || mine.auth != 2) return rtn("NOAUTH");
			for (Member m : g.members.values())
				if (!m.username.equals(me)) message("dismissgroup", me, m.username, comment, g);
			groups.remove(g.id);
			return rtn("SUCCESS");
		case "/cell/commentmember/":
			if (mine == null || other == null) return rtn("NOAUTH");
			mine.comments.put(dest, comment);
			return rtn("OK");
		case "/cell/removemember/":
			if (mine == null || other == null || mine.auth < 1 || mine.auth <= other.auth) return rtn("NOAUTH");
			leave(g, dest);
			message("askout", me, dest, comment, g);
			return rtn("OK");
		case "/cell/grantadmin/":
			if (mine == null || other == null || mine.auth < 1 || other.auth != 0) return rtn("NOAUTH");
			other.auth = 1;
			message("grantadmin", me, dest, comment, g);
			return rtn("OK");
		case "/cell/ungrantadmin/":
			if (mine == null || other == null || mine.auth != 2 || other.auth != 1) return rtn("NOAUTH");
			other.auth = 0;
			message("ungrantadmin", me, dest, comment, g);
			return rtn("OK");
		case "/cell/setnamecard/":
			if (mine == null) return rtn("NOAUTH");
			mine.nameCard = s(p, "namecard");
			return rtn("OK");
		case "/cell/setgroupcomment/":
			if (mine == null) return rtn("NOAUTH");
			mine.groupComment = comment;
			return rtn("OK");
		case "/cell/setgroupnickname/":
			if (mine == null || mine.auth < 1 || s(p, "nickname").isEmpty()) return rtn("NOAUTH");
			g.nickname = s(p, "nickname");
			return rtn("OK");
		default:
			return null;
		}
	}
}
